/*
 * Opens a serial device and polls it on whichever thread runs it. It reports the open result
 * through onInit and each collected burst through onRead. run opens the port, then loops on read
 * until close clears isAlive or a read throws. read merges bytes that keep arriving within
 * SleepTime of each other into one array. send writes to the same port from other threads, and
 * close releases the port and both streams. An instance serves a single open: once closed, isAlive
 * stays false and running it again returns at once.
 */
package com.calmero.scan.uartscan.uart;

import android.util.Log;

import com.calmero.scan.uartscan.ErrorCode;

import android_serialport_api_xie.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortRunnable implements Runnable {
    private final static String TAG = SerialPortRunnable.class.getSimpleName();
    private String path;
    private int baubrate;
    /**
     * Volatile because close is normally called from a thread other than the one executing run.
     */
    private volatile boolean isAlive = true;
    private SerialPort serialPort;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Pause in milliseconds between chunk reads in read; a longer pause merges bytes spread over a
     * longer gap into one onRead call.
     */
    private long SleepTime = 100;
    private SerialPortListener listener;

    public SerialPortRunnable(String path, int baubrate, SerialPortListener listener) {
        this.path = path;
        this.baubrate = baubrate;
        this.listener = listener;
    }

    @Override
    public void run() {
        // A close() that arrived before this point keeps the port from being opened.
        if (!isAlive) return;
        try {
            serialPort = new SerialPort(new File(path), baubrate, 0);
            inputStream = serialPort.getInputStream();
            outputStream = serialPort.getOutputStream();
            Log.i(TAG, "open serialPort success ,port = " + path);
            // Each run that passes the isAlive check makes one onInit call: SUCCESS here, or
            // FAILED from the open handler below.
            if (listener != null)
                listener.onInit(ErrorCode.SUCCESS);
            try {
                while (isAlive) {
                    byte[] data = read(inputStream);
                    if (listener != null && data != null)
                        listener.onRead(data);
                }
            } catch (IOException e) {
                // A read failure ends the loop and the run without any listener callback.
                Log.w(TAG, e);
                Log.e(TAG, "read serial port error, port = " + path);
            } catch (InterruptedException e) {
                Log.w(TAG, e);
            }
        } catch (IOException e) {
            Log.w(TAG, e);
            Log.e(TAG, "open serial port error, port = " + path);
            if (listener != null)
                listener.onInit(ErrorCode.FAILED);
        }
        Log.d(TAG, "serial thread end...");
    }

    /**
     * isAlive is cleared first so the run loop exits at its next check; the null checks make a
     * repeated call only reset the flag.
     */
    public void close() {
        isAlive = false;
        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
                inputStream = null;
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
        if (outputStream != null) {
            try {
                outputStream.close();
                outputStream = null;
            } catch (IOException e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Returns true only after the bytes are written and flushed. It returns false for null data, a
     * stream not yet opened or already closed, or a write error. The string is encoded with the
     * platform default charset.
     */
    public boolean send(String data) {
        if (data == null) {
            Log.w(TAG, "send message is null");
            return false;
        }
        try {
            if (outputStream != null) {
                byte[] myData = data.getBytes();
                outputStream.write(myData);
                outputStream.flush();
                return true;
            }
        } catch (IOException e) {
            Log.w(TAG, e);
            Log.e(TAG, "send message error ,data = " + data);
        }
        return false;
    }

    public boolean send(byte[] data) {
        if (data == null) {
            Log.w(TAG, "send message is null");
            return false;
        }
        try {
            if (outputStream != null) {
                outputStream.write(data);
                outputStream.flush();
                return true;
            }
        } catch (IOException e) {
            Log.w(TAG, e);
            Log.e(TAG, "send message error ,data = " + data);
        }
        return false;
    }

    public void setSleepTime(long sleepTime) {
        this.SleepTime = sleepTime;
    }

    public void setListener(SerialPortListener listener) {
        this.listener = listener;
    }

    /**
     * Returns null at once when nothing is available, so the run loop calls again without waiting.
     * Otherwise it reads up to 1024 bytes, sleeps SleepTime and repeats while more bytes are
     * available, appending each chunk. For example, 8 bytes followed by 12 more within the 100 ms
     * pause come back as one 20-byte array.
     */
    private byte[] read(InputStream is) throws IOException, InterruptedException {
        if (is == null) return null;
        int available = is.available();
        if (available > 0) {
            Log.i(TAG, "available:" + available);
        }
        byte[] allBuffer = null;
        while (available > 0) {
            byte[] buffer = new byte[1024];
            int size = 0;
            if (inputStream != null)
                size = is.read(buffer);
            Log.i(TAG, "uart data lenth=" + size);
            if (allBuffer == null)
                allBuffer = SeriaPortUtils.getUseBytes(buffer, size);
            else
                allBuffer = SeriaPortUtils.addBytes(allBuffer, buffer, size);

            Thread.sleep(SleepTime);
            // Reset first so a null stream after close ends the loop; reads go through the
            // parameter, which close() cannot null.
            available = 0;
            if (inputStream != null)
                available = is.available();
        }
        if (allBuffer != null && allBuffer.length > 0) {
            return allBuffer;
        }
        return null;
    }
}
