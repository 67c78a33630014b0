// Replacement of usb-serial-for-android's UsbSerialProber (not served by Maven Central): the called members.
// Every attached device with a bulk IN and a bulk OUT endpoint on one interface is taken as a one-port
// serial adapter; line settings go out as the CDC SET_LINE_CODING request.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every attached device with a bulk IN and a bulk OUT endpoint on one interface counts as a serial
 * adapter here, unlike the library, which picks drivers by matching known vendor and product IDs;
 * one object serves as both driver and its single port.
 */
public class UsbSerialProber {

    public static UsbSerialProber getDefaultProber() {
        return new UsbSerialProber();
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                UsbEndpoint in = null;
                UsbEndpoint out = null;
                for (int j = 0; j < intf.getEndpointCount(); j++) {
                    UsbEndpoint ep = intf.getEndpoint(j);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                    else out = ep;
                }
                if (in != null && out != null) {
                    drivers.add(new BulkSerialDriver(device, intf, in, out));
                    break;
                }
            }
        }
        return drivers;
    }

    private static class BulkSerialDriver implements UsbSerialDriver, UsbSerialPort {
        private static final int SET_LINE_CODING = 0x20;
        private final UsbDevice device;
        private final UsbInterface intf;
        private final UsbEndpoint in;
        private final UsbEndpoint out;
        private UsbDeviceConnection connection;

        BulkSerialDriver(UsbDevice device, UsbInterface intf, UsbEndpoint in, UsbEndpoint out) {
            this.device = device;
            this.intf = intf;
            this.in = in;
            this.out = out;
        }

        @Override
        public UsbDevice getDevice() {
            return device;
        }

        @Override
        public List<UsbSerialPort> getPorts() {
            return Collections.singletonList(this);
        }

        @Override
        public UsbSerialDriver getDriver() {
            return this;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (connection == null) throw new IOException("no connection");
            if (!connection.claimInterface(intf, true)) throw new IOException("cannot claim interface");
            this.connection = connection;
        }

        @Override
        public void close() throws IOException {
            UsbDeviceConnection c = openConnection();
            connection = null;
            c.releaseInterface(intf);
            c.close();
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Little-endian rate, then stop bits (0: 1, 1: 1.5, 2: 2), parity and data bits.
            byte[] coding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16),
                    (byte) (baudRate >> 24), (byte) (stopBits == 1 ? 0 : stopBits == 3 ? 1 : 2),
                    (byte) parity, (byte) dataBits};
            // Sends the CDC line-coding request whatever the chip, where the library's drivers for
            // vendor-specific chips use their own control requests.
            int r = openConnection().controlTransfer(UsbConstants.USB_TYPE_CLASS | 0x01, SET_LINE_CODING,
                    0, intf.getId(), coding, coding.length, 5000);
            if (r < 0) throw new IOException("line setting refused");
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            int n = openConnection().bulkTransfer(in, dest, dest.length, timeoutMillis);
            return Math.max(n, 0);
        }

        @Override
        public int write(byte[] src, int timeoutMillis) throws IOException {
            int n = openConnection().bulkTransfer(out, src, src.length, timeoutMillis);
            if (n < src.length) throw new IOException("wrote " + n + " of " + src.length);
            return n;
        }

        private UsbDeviceConnection openConnection() throws IOException {
            UsbDeviceConnection c = connection;
            if (c == null) throw new IOException("port not open");
            return c;
        }
    }
}
