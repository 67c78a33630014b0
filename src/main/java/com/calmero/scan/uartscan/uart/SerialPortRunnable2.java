/*
 * Opens a serial device on the thread that runs it and hands each blocking read's bytes to a
 * SerialPortListener, with onInit reporting whether the open succeeded. run opens the port, then
 * loops on read until close clears isAlive or a read throws. send writes to the same port from
 * other threads, and close releases the port and both streams. An instance serves a single open:
 * once closed, running it returns at once. Temp9614Thread posts one instance to its looper thread
 * for each open.
 */
package com.calmero.scan.uartscan.uart;

import android.util.Log;

import com.calmero.scan.uartscan.ErrorCode;

import android_serialport_api_xie.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortRunnable2 implements Runnable {
    private final static String TAG = SerialPortRunnable2.class.getSimpleName();
    private String path;
    private int baubrate;
    /**
     * Volatile so that a close on another thread is seen by the run loop.
     */
    private volatile boolean isAlive = true;
    private SerialPort serialPort;
    private OutputStream outputStream;
    private InputStream inputStream;
    private long SleepTime = 100;
    private SerialPortListener listener;

    public SerialPortRunnable2(String path, int baubrate, SerialPortListener listener) {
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
            // FAILED below when opening throws.
            if (listener != null)
                listener.onInit(ErrorCode.SUCCESS);
            try {
                // Each pass blocks inside read, so the loop sees a cleared isAlive only after a
                // read returns or throws.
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
     * isAlive is cleared first; the null checks make a repeated call only reset the flag.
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
     * Returns true only after writing and flushing. It returns false for null data, no open
     * stream, or a write error. The string is encoded with the platform default charset.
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
                Log.i(TAG,"数据发送成功："+data);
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
     * Reads up to 1024 bytes at a time; a longer burst is split across calls. A null field means
     * the port was closed; the read goes through the parameter, which close() cannot null.
     */
    private byte[] read(InputStream is) throws IOException, InterruptedException {
        byte[] data = new byte[1024];
        if (inputStream != null) {
            int size = is.read(data);
            Log.i(TAG, "uart data lenth=" + size);
            // A read yielding no bytes returns null, so the run loop skips the listener and reads
            // again.
            if (size > 0) {
                byte[] mydata = SeriaPortUtils.getUseBytes(data, size);
                Log.i(TAG, "my uart data lenth=" + mydata.length);
                return mydata;
            }
        }
        return null;
    }
}
