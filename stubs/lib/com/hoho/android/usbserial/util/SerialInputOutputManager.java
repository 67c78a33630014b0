// Replacement of usb-serial-for-android's SerialInputOutputManager (not served by Maven Central): reads the
// port until stop() and hands every chunk to the listener.
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

/**
 * Only reads the port; the library's manager also sends data queued with writeAsync, which this
 * stub lacks.
 */
public class SerialInputOutputManager implements Runnable {
    private static final int READ_WAIT_MILLIS = 200;
    private final UsbSerialPort mSerialPort;
    private final Listener mListener;
    private volatile boolean mRunning = true;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    public SerialInputOutputManager(UsbSerialPort driver, Listener listener) {
        mSerialPort = driver;
        mListener = listener;
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (mRunning) {
                int len = mSerialPort.read(buffer, READ_WAIT_MILLIS);
                if (len > 0 && mRunning && mListener != null) {
                    mListener.onNewData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (Exception e) {
            if (mRunning && mListener != null) {
                mListener.onRunError(e);
            }
        }
    }
}
