// Replacement of the CH34x USB-serial driver (not served by Maven Central): the members the app calls, on the
// usb-serial port for the transfers and the chip's vendor requests for its line settings.
package cn.wch.ch34xuartdriver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;

import java.io.IOException;
import java.util.Arrays;

public class CH34xUARTDriver {
    private static final int VENDOR_ID = 0x1A86;
    private static final int REQ_WRITE_REG = 0x9A;
    private static final int REQ_SERIAL_INIT = 0xA1;
    private static final int TIMEOUT = 100;

    public UsbDeviceConnection mDeviceConnection;
    private final UsbManager mUsbManager;
    private final Context mContext;
    private final String mPermissionAction;
    private UsbSerialPort mPort;

    public CH34xUARTDriver(UsbManager manager, Context context, String permissionAction) {
        mUsbManager = manager;
        mContext = context;
        mPermissionAction = permissionAction;
    }

    public boolean UsbFeatureSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * Asks the user for access to an attached chip that lacks it; 0 once asked or not needed.
     */
    public int ResumeUsbPermission() {
        UsbSerialDriver driver = findDriver();
        if (driver != null && !mUsbManager.hasPermission(driver.getDevice())) {
            mUsbManager.requestPermission(driver.getDevice(),
                    PendingIntent.getBroadcast(mContext, 0, new Intent(mPermissionAction), 0));
        }
        return 0;
    }

    /**
     * Opens the first attached chip: 0 when opened (mDeviceConnection stays null if the system refused),
     * -1 when there is none, -2 when access was not granted.
     */
    public int ResumeUsbList() {
        UsbSerialDriver driver = findDriver();
        if (driver == null) return -1;
        if (!mUsbManager.hasPermission(driver.getDevice())) return -2;
        mPort = driver.getPorts().get(0);
        mDeviceConnection = mUsbManager.openDevice(driver.getDevice());
        return 0;
    }

    public boolean UartInit() {
        try {
            mPort.open(mDeviceConnection);
        } catch (IOException e) {
            return false;
        }
        return mDeviceConnection.controlTransfer(0x40, REQ_SERIAL_INIT, 0, 0, null, 0, TIMEOUT) >= 0;
    }

    /**
     * @param parity 0 none, 1 odd, 2 even, 3 mark, 4 space; flow control stays off
     */
    public boolean SetConfig(int baudRate, byte dataBit, byte stopBit, byte parity, byte flowControl) {
        // flowControl is ignored here; in the WCH driver a value of 1 turns on CTS/RTS flow
        // control.
        int factor = 1532620800 / baudRate;
        int divisor = 3;
        while (factor > 0xFFF0 && divisor > 0) {
            factor >>= 3;
            divisor--;
        }
        if (factor > 0xFFF0) return false;
        factor = 0x10000 - factor;
        // Receiver and transmitter on, data bits 5..8 as 0..3, 0x04 for two stop bits, then the parity kind.
        int lcr = 0xC0 | ((dataBit - 5) & 0x03) | (stopBit == 2 ? 0x04 : 0)
                | (parity == 0 ? 0 : 0x08 | (parity - 1) << 4);
        return writeRegister(0x1312, (factor & 0xFF00) | divisor | 0x80) && writeRegister(0x2518, lcr);
    }

    public int WriteData(byte[] buf, int length) {
        UsbSerialPort port = mPort;
        try {
            return port == null ? -1 : port.write(Arrays.copyOf(buf, length), TIMEOUT);
        } catch (IOException e) {
            return -1;
        }
    }

    /**
     * @return bytes read, 0 when none came within 100 ms, -1 when the device is closed
     */
    public int ReadData(byte[] buf, int length) {
        UsbSerialPort port = mPort;
        try {
            byte[] data = new byte[length];
            int n = port == null ? -1 : port.read(data, TIMEOUT);
            System.arraycopy(data, 0, buf, 0, Math.max(n, 0));
            return n;
        } catch (IOException e) {
            return -1;
        }
    }

    public void CloseDevice() {
        UsbDeviceConnection connection = mDeviceConnection;
        mDeviceConnection = null;
        mPort = null;
        if (connection != null) connection.close();
    }

    private UsbSerialDriver findDriver() {
        for (UsbSerialDriver driver : UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager)) {
            if (driver.getDevice().getVendorId() == VENDOR_ID) return driver;
        }
        return null;
    }

    private boolean writeRegister(int register, int value) {
        return mDeviceConnection.controlTransfer(0x40, REQ_WRITE_REG, register, value, null, 0, TIMEOUT) >= 0;
    }
}
