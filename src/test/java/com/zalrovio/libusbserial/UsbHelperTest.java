/*
 * Exercises UsbHelper against a Temp9614Sensor: first the permission results arriving as
 * broadcasts, then opening, reading, sending and closing a port. The permission test sends the
 * results itself, between resume() and pause().
 */
package com.zalrovio.libusbserial;

import static android.os.Looper.getMainLooper;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.calmero.scan.uartscan.uart.SeriaPortUtils;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.Temp9614Sensor;
import standin.UsbSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSensor.Connection.class)
public class UsbHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbHelper helper = new UsbHelper(context);

    @Test
    public void permissionResultsReachTheListener() {
        Temp9614Sensor sensor = new Temp9614Sensor(false);
        // Attached without permission, so hasPermission is false.
        assertFalse(helper.hasPermission(sensor.device));
        List<String> results = new ArrayList<>();
        helper.resume();
        helper.requestPermission(sensor.device, new UsbPermissionListener() {
            @Override
            public void onPermissionsGranted() {
                results.add("granted");
            }

            @Override
            public void onPermissionDenied() {
                results.add("denied");
            }
        });
        Intent result = new Intent(UsbHelper.INTENT_ACTION_GRANT_USB);
        // A true extra counts as granted; false and a missing extra both count as denied.
        context.sendBroadcast(new Intent(result).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        context.sendBroadcast(new Intent(result).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        context.sendBroadcast(result);
        // Broadcasts are delivered on the main looper, so nothing reaches the listener until it is
        // idled.
        shadowOf(getMainLooper()).idle();
        assertEquals(Arrays.asList("granted", "denied", "denied"), results);
        helper.pause();
    }

    @Test
    public void opensAtTheDefaultRateReadsSendsAndCloses() throws Exception {
        Temp9614Sensor sensor = new Temp9614Sensor(true);
        List<UsbSerialPort> ports = helper.getUsbDevices();
        // The first port's driver wraps the sensor's UsbDevice.
        assertEquals(sensor.device, ports.get(0).getDriver().getDevice());
        BlockingQueue<byte[]> read = new LinkedBlockingQueue<>();
        // A rate of 0 leaves the sensor set to 9600.
        assertTrue(helper.open(ports.get(0), 0, new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(byte[] data) {
                read.add(data);
            }

            @Override
            public void onRunError(Exception e) {
            }
        }));
        assertEquals(9600, sensor.baudRate);
        byte[] frame = read.poll(2, SECONDS);
        // The default readings 3650 and 2480, big-endian, then the sum byte 0x06 (from 0x206) and
        // the end byte 14.
        assertEquals("5A5A45040E4209B00614", SeriaPortUtils.bytesToHexString(frame, frame.length));

        byte[] command = new Temp9614AnalysisExecuter().checkTempOneCmd();
        helper.send(ports.get(0), command);
        // The command is the first OUT transfer, so open itself sent no bulk data.
        assertArrayEquals(command, sensor.received.get(0));

        helper.close(ports.get(0));
        assertTrue(sensor.closed);
        // A no-op task must finish within a second after close, so mExecutor still accepts tasks
        // and is not held by the read loop.
        helper.mExecutor.submit(() -> { }).get(1, SECONDS);
    }
}
