/*
 * Checks TemperatureUsbControl on its own, without the activity: replies from the Ch340TempSensor
 * reach the given listener and parse() decodes them. The first test calls initUsbControl,
 * onDeviceStateChange, write and onPause in that order.
 */
package com.valrovo.tempareture;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.hoho.android.usbserial.util.SerialInputOutputManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import standin.Ch340TempSensor;
import standin.UsbSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSensor.Connection.class)
public class TemperatureUsbControlTest {

    @Test
    public void readsTheSensorThroughTheFirstPort() throws InterruptedException {
        // The ids differ from the sensor's defaults, and the control still finds and reads the
        // device through its first port.
        Ch340TempSensor sensor = new Ch340TempSensor(0x067B, 0x2303, true);
        sensor.head = 3650;
        BlockingQueue<byte[]> read = new LinkedBlockingQueue<>();
        TemperatureUsbControl control = new TemperatureUsbControl(RuntimeEnvironment.getApplication(),
                new SerialInputOutputManager.Listener() {
                    @Override
                    public void onNewData(byte[] data) {
                        read.add(data);
                    }

                    @Override
                    public void onRunError(Exception e) {
                    }
                });
        control.initUsbControl();
        // The sensor records the rate of the last line-setting control request, so initUsbControl
        // has set 9600.
        assertEquals(9600, sensor.baudRate);
        control.onDeviceStateChange();
        // Command 0x01 asks for the head reading; the reply carries 3650 little-endian, as 0x42
        // then 0x0E.
        control.write((byte) 0x01, null);

        // poll gives null after 2 seconds without data.
        TemperatureUsbControl.TempData reply = TemperatureUsbControl.parse(read.poll(2, SECONDS));
        assertEquals(0x01, reply.cmd);
        assertEquals(3650, reply.bytes2Int());
        control.onPause();
        assertTrue(sensor.closed);
    }

    @Test
    public void aForeignReplyReadsAsMinusOne() {
        // A reply starting with '#' instead of '@' gives -1.
        assertEquals(-1, TemperatureUsbControl.parse(new byte[]{'#', 4, 0x02, 0, 0x42, 0x0E}).bytes2Int());
    }
}
