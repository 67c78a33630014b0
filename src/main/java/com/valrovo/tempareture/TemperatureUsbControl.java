/*
 * Talks to a USB serial temperature device through the usb-serial-for-android library, using the
 * same '@' framing as MainActivity. initUsbControl takes the first serial port found, opens it at
 * 9600 baud, 8 data bits, 1 stop bit and no parity, and keeps it in sTemperatureUsbPort. That
 * field is the state every other method relies on, so initUsbControl must run first.
 * onDeviceStateChange starts a SerialInputOutputManager on a single-thread executor, which hands
 * received bytes to the listener given to the constructor. parse turns such bytes into a TempData,
 * and onPause stops reading and releases the port.
 */
package com.valrovo.tempareture;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.apkfuns.logutils.LogUtils;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.HexDump;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TemperatureUsbControl {

    private static final String TAG = TemperatureUsbControl.class.getSimpleName();
    private static final String TEMPERATURE_USB_VENDOR_ID = "067B";
    private static final String TEMPERATURE_USB_PRODUCT_ID = "2303";

    SerialInputOutputManager.Listener mListener;
    private SerialInputOutputManager mSerialIoManager;

    private UsbManager mUsbManager;

    private Context mContext;
    private UsbSerialPort sTemperatureUsbPort = null;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Collects driver and port counts found during initUsbControl. getStringBuilder returns them
     * as text.
     */
    StringBuilder stringBuilder = new StringBuilder();

    public TemperatureUsbControl(Context context, SerialInputOutputManager.Listener listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    public void initUsbControl() {
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        final List<UsbSerialDriver> usbSerialDrivers =
                UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
        stringBuilder.append("usbSerialDrivers size=" + usbSerialDrivers.size() + "\n");
        // Ports from every driver found are gathered into one list.
        final List<UsbSerialPort> usbSerialPorts = new ArrayList<UsbSerialPort>();
        for (final UsbSerialDriver driver : usbSerialDrivers) {
            final List<UsbSerialPort> ports = driver.getPorts();
            LogUtils.d(String.format("+ %s: %s port%s", driver, ports.size(), ports.size() == 1 ? "" : "s"));
            usbSerialPorts.addAll(ports);
        }
        stringBuilder.append("usbSerialPorts size=" + usbSerialPorts.size() + "\n");

        if (!usbSerialPorts.isEmpty()) {
            // The first port is chosen whatever device it belongs to. With no ports,
            // sTemperatureUsbPort stays null and the method ends without opening anything.
            UsbSerialPort usbSerialPort = usbSerialPorts.get(0);
            UsbSerialDriver usbSerialDriver = usbSerialPort.getDriver();
            UsbDevice device = usbSerialDriver.getDevice();
            String vId = HexDump.toHexString((short) device.getVendorId());
            String pId = HexDump.toHexString((short) device.getProductId());
            sTemperatureUsbPort = usbSerialPort;
        }

        if (sTemperatureUsbPort != null) {
            // Returns null when the app lacks USB permission for the device; the port is then
            // cleared, as on a failed open below.
            UsbDeviceConnection connection = mUsbManager.openDevice(sTemperatureUsbPort.getDriver().getDevice());
            if (null == connection) {
                LogUtils.e("Opening device failed");
                sTemperatureUsbPort = null;
                return;
            }
            try {
                sTemperatureUsbPort.open(connection);
                sTemperatureUsbPort.setParameters(9600, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
            } catch (IOException e) {
                // On a failed open or setup, the port is closed and cleared. Later calls then find
                // no port, and startIoManager starts nothing.
                LogUtils.e("Error setting up device: " + e.getMessage(), e);
                try {
                    sTemperatureUsbPort.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                sTemperatureUsbPort = null;
                return;
            }
        }
    }

    public String getStringBuilder() {
        return stringBuilder.toString();
    }

    /**
     * Frames a command exactly like MainActivity.write. For example, CMD_TEMPERATURE with no
     * payload gives 40 01 03 42 0D. The frame is sent with a 200 ms timeout, and any exception,
     * including one from a missing port, is only printed.
     */
    public void write(byte cmd, byte[] data) {
        if (null == data) data = new byte[0];
        byte[] temp = new byte[3 + data.length + 2];
        int i = 0;

        temp[i++] = '@';
        temp[i++] = (byte) (data.length + 1);
        temp[i++] = cmd;

        System.arraycopy(data, 0, temp, 3, data.length);
        i = i + data.length;

        byte sum = (byte) (temp[0] ^ temp[1]);
        for (int j = 2; j < i; j++) {
            sum = (byte) (sum ^ temp[j]);
        }

        temp[i++] = sum;
        temp[i] = '\r';
        try {
            sTemperatureUsbPort.write(temp, 200);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for null input. A buffer not starting with '@' yields a TempData with zero len
     * and cmd and null data. For example, 40 04 01 00 6C 0E gives len 4, cmd 1, and payload 00 6C
     * 0E.
     */
    public static TempData parse(byte[] data) {
        TempData tempData = new TempData();
        if (null == data) return null;
        if (data[0] == '@') {
            int packetLen = data[1];
            tempData.len = data[1];
            if (packetLen > 0) {
                tempData.cmd = data[2];
                // the length byte counts the command byte plus the payload
                int len = packetLen - 1;
                if (len > 0) {
                    byte[] payload = new byte[len];
                    System.arraycopy(data, 3, payload, 0, len);
                    tempData.data = payload;
                }
            }
        }
        return tempData;
    }

    /**
     * Stopping before starting leaves at most one manager attached to the port. Because the
     * executor has one thread, the new manager runs only after the old one's run returns.
     */
    public void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    private void startIoManager() {
        if (sTemperatureUsbPort != null) {
            LogUtils.i("Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(sTemperatureUsbPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            LogUtils.i("Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * The manager is stopped before the port it reads from is closed. Afterwards the port is null,
     * so initUsbControl must run again before further use.
     */
    public void onPause() {
        stopIoManager();
        if (sTemperatureUsbPort != null) {
            try {
                sTemperatureUsbPort.close();
            } catch (IOException e) {
                // Ignore.
            }
            sTemperatureUsbPort = null;
        }
    }

    /**
     * One parsed frame: the raw signed length byte, the command byte, and the payload, which is
     * null when the frame carries none.
     */
    public static class TempData implements Serializable {
        public byte len;
        public byte cmd;
        public byte[] data;

        /**
         * 将温度数据由bytes转换为Int
         * 如果 data = null 或 字节0  != 0 返回 -1
         * 返回最终温度结果 = int / 100f
         *
         */
        public int bytes2Int() {
            if (null == data) return -1;
            if (data[0] != 0) return -1;

            // Drops the leading status byte and keeps the rest. At least three data bytes are
            // expected.
            byte[] temp = new byte[data.length - 1];
            System.arraycopy(data, 1, temp, 0, temp.length);

            // Little-endian unsigned 16-bit value, so the result lies from 0 to 65535 and -1
            // cannot be mistaken for a reading. For example, 6C 0E gives 0x0E6C = 3692, shown as
            // 36.92.
            return (temp[0] & 0xFF) | (temp[1] & 0xFF) << 8;
        }

        @Override
        public String toString() {
            return "TempData{" +
                    "cmd=" + cmd +
                    ", len=" + len +
                    ", data=" + Arrays.toString(data) +
                    '}';
        }
    }
}
