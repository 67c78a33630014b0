/*
 * Runs a background Looper thread that owns the scanner's serial link. open creates a
 * SerialPortRunnable and posts it to this thread's Handler, and the shared listener turns reads
 * into text with the platform default charset and passes them to the registered ScanListener.
 * Reads within 500 ms of onInit are discarded. send writes a string through the runnable while a
 * link is open.
 */
package com.calmero.scan.uartscan;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calmero.scan.uartscan.uart.SerialPortListener;
import com.calmero.scan.uartscan.uart.SerialPortRunnable;

public class ScanThread extends Thread {


    /**
     * Public and static, so it is shared by every ScanThread and visible to other classes; close
     * and a new open both replace it.
     */
    public static SerialPortRunnable scanRunable;
    //消息处理器
    private volatile Handler handler;
    private String uart_port = Config.SCAN_UART_PORT;
    private int baubrate = Config.SCAN_BAUBRATE;


    public enum ScanThreadEnum {
        INSTNACE;

        /**
         * Runs once, when INSTNACE is first used; scanThread is already initialised before this
         * body, so the thread starts exactly once.
         */
        ScanThreadEnum() {
            if (!scanThread.isAlive()) {
                scanThread.start();
            }
        }

        private ScanThread scanThread = new ScanThread();

        public ScanThread getInstance() {
            return scanThread;
        }
    }


    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler();
        Looper.loop();
    }

    long initTime = 0;

    //处理串口的扫码回调
    private SerialPortListener listener = new SerialPortListener() {
        @Override
        public void onInit(int errcode) {
            initTime = System.currentTimeMillis();
            ScanListener current = scanListener;
            if (current != null) {
                current.onOpen(errcode);
            }
        }

        /**
         * 打开串口后 500ms 内返回的数据不使用
         * @param data 串口读到的数据
         */
        @Override
        public void onRead(byte[] data) {
            // Bytes become text directly, unlike KeyBoardThread, which matches hex codes.
            String temp = new String(data);
            long nowTime = System.currentTimeMillis();
            long elapsed = nowTime - initTime;
            if (elapsed <= 500) {
                //串口刚打开时接收到的数据直接舍弃
                Log.d("tag", "no use data =" + temp);
                return;
            }
            // Read once: close() on another thread may clear the field meanwhile.
            ScanListener current = scanListener;
            if (current != null) {
                current.onRead(temp);
            }
        }
    };
    private ScanListener scanListener;

    /**
     * Closes any earlier runnable first, so the previous listener is cleared before the new one is
     * stored.
     */
    private void open(ScanListener scanListener) {

        if (scanRunable != null) {
            close();
        }
        this.scanListener = scanListener;
        scanRunable = new SerialPortRunnable(uart_port, baubrate, listener);
        if (handler == null) {//线程的 Handler 尚未创建时，延迟后再投递
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.post(scanRunable);
                }
            }, 500);
        } else {
            handler.post(scanRunable);
        }
    }

    /**
     * 初始化扫码串口
     *
     * @param port         串口地址
     * @param baubrate     波特率
     * @param scanListener 串口回调
     */
    public void open(Config.PORT port, int baubrate, ScanListener scanListener) {
        // The new baud rate persists for later opens that take no rate.
        uart_port = port.getPort();
        this.baubrate = baubrate;
        open(scanListener);

    }

    public void open(String port, ScanListener scanListener) {
        uart_port = port;
        open(scanListener);
    }

    public void open(Config.PORT port, ScanListener scanListener) {
        uart_port = port.getPort();
        open(scanListener);
    }


    /**
     * Passes the string unchanged to the runnable, unlike Gy56L1Thread.send, which converts hex to
     * bytes first; ignored when no link is open.
     */
    public void send(String hexStr) {
        if (scanRunable != null) {
            scanRunable.send(hexStr);
        }
    }

    public void close() {
        if (scanRunable != null) {
            scanRunable.close();
            scanListener = null;
            scanRunable = null;
        }
    }


}
