/*
 * Runs MainActivity under Robolectric with a Ch340TempSensor attached, advancing the main looper
 * so the polling runs, then checks toasts, dialogs, text views and the command frames the sensor
 * received. Tests that need a device construct the sensor before start(), because the toasts about
 * the device are expected right after setup. Constructing the sensor also turns the USB-host
 * feature on. until() mixes looper time with real sleeps so that the reader thread can answer
 * between steps.
 */
package com.valrovo.tempareture;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Ch340TempSensor;
import standin.UsbSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSensor.Connection.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void destroy() {
        // Skips tests that never started and activities the test has already destroyed itself, as
        // the last test does.
        if (controller != null && !activity.isDestroyed()) controller.destroy();
    }

    private static boolean until(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds, each advancing the main looper 50 ms and sleeping 20 ms of real time.
        // That is about 5 s of looper time at most, and the result is the condition's last value.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown, so callers that dereference the message expect one.
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void withoutUsbHostItSaysSo() {
        // No sensor is constructed, so the USB-host feature stays off; a dialog saying so is
        // expected, with the layout still shown.
        start();
        assertTrue(dialogMessage().contains("不支持USB HOST"));
        assertTrue(activity.findViewById(R.id.temp_tv).isShown());
    }

    @Test
    public void opensAndConfiguresTheSensor() {
        new Ch340TempSensor();
        start();
        assertTrue(ShadowToast.showedToast("打开usb成功"));
        assertTrue(ShadowToast.showedToast("配置成功"));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void tellsAMissingDeviceFromAMissingPermission() {
        // The feature is on but no device is attached, which should bring the failed-open toast
        // and no dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        start();
        assertEquals("打开失败", ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        // Destroyed here so the second start() gets a fresh activity; @After then destroys that
        // one.
        controller.destroy();

        new Ch340TempSensor(0x1A86, 0x7523, false);
        start();
        assertEquals("未授权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertFalse(ShadowToast.showedToast("打开usb成功"));
    }

    @Test
    public void showsTheReadingsAndAFailedOne() throws InterruptedException {
        Ch340TempSensor sensor = new Ch340TempSensor();
        // Values are in hundredths: 3650 shows as 36.5度 and 3312 as 33.12, so a trailing zero is
        // dropped.
        sensor.head = 3650;
        sensor.ambient = 2480;
        sensor.normal = 3312;
        start();
        assertTrue(until(() -> text(R.id.temp_tv).equals("36.5度")));
        assertTrue(until(() -> text(R.id.envirm_temp_tv).equals("环境：24.8 普通温度：33.12")));

        // Every reply now carries status 1, which should bring the 读取失败 toast.
        sensor.status = 1;
        assertTrue(until(() -> "读取失败".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void singleReadingStopsThePollingAndContinuousRestartsIt() throws InterruptedException {
        Ch340TempSensor sensor = new Ch340TempSensor();
        start();
        // Waits for at least three command frames before switching mode.
        assertTrue(until(() -> sensor.received.size() >= 3));
        activity.findViewById(R.id.single_btn).performClick();
        int before = sensor.received.size();
        // Three seconds of looper time with no new frames means the single_btn click ended the
        // polling.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(before, sensor.received.size());
        // Byte 2 of each frame is the command, so the last three sent were 1, 2 and 3, one full
        // cycle, before polling stopped.
        assertArrayEquals(new byte[]{1, 2, 3}, new byte[]{sensor.received.get(before - 3)[2],
                sensor.received.get(before - 2)[2], sensor.received.get(before - 1)[2]});

        activity.findViewById(R.id.head_temp_btn).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second of looper time should bring at least one more cycle.
        assertTrue(sensor.received.size() >= before + 3);
    }

    @Test
    public void setsTheDistanceAndTheEmissivity() throws InterruptedException {
        Ch340TempSensor sensor = new Ch340TempSensor();
        start();
        // Stops the polling first, so the next frame in received is the settings command.
        activity.findViewById(R.id.single_btn).performClick();
        int before = sensor.received.size();
        // With the field empty, nothing is sent.
        activity.findViewById(R.id.set_len_btn).performClick();
        assertEquals(before, sensor.received.size());

        ((EditText) activity.findViewById(R.id.set_len_edt)).setText("42");
        activity.findViewById(R.id.set_len_btn).performClick();
        // Length 2 covers command 5 and the value 42; the check byte is the XOR of the four bytes
        // before it, 0x40^0x02^0x05^0x2A = 0x6D.
        assertArrayEquals(new byte[]{'@', 2, 5, 42, '@' ^ 2 ^ 5 ^ 42, '\r'}, sensor.received.get(before));
        // The sensor answers commands 4 and 5 with a status-only frame, which should bring the
        // success toast.
        assertTrue(until(() -> ShadowToast.showedToast("设置距离成功")));

        ((EditText) activity.findViewById(R.id.set_rate_edt)).setText("95");
        activity.findViewById(R.id.set_rate_btn).performClick();
        // Command 4 carries the emissivity 95; 0x40^0x02^0x04^0x5F = 0x19.
        assertArrayEquals(new byte[]{'@', 2, 4, 95, '@' ^ 2 ^ 4 ^ 95, '\r'}, sensor.received.get(before + 1));
        assertTrue(until(() -> ShadowToast.showedToast("设置发射率成功")));
    }

    @Test
    public void destroyEndsTheReadThreadThePollingAndClosesTheDevice() throws InterruptedException {
        Ch340TempSensor sensor = new Ch340TempSensor();
        start();
        // The reader is picked out by its class's simple name while it is still alive, before
        // destroy.
        Thread reader = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getSimpleName().equals("ReadThread") && t.isAlive()).findFirst().get();
        controller.destroy();
        reader.join(1000);
        assertFalse(reader.isAlive());
        assertTrue(sensor.closed);
        // No polling message or callback may stay queued on readHandler after destroy.
        assertFalse(activity.readHandler.hasMessagesOrCallbacks());
    }
}
