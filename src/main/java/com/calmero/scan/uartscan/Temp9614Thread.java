/*
 * Reads a temperature sensor over a serial port. open posts a SerialPortRunnable2 to the looper
 * thread created in run. The runnable's callbacks reach the anonymous listener, which parses each
 * frame with Analysis and passes two temperatures to the caller's Temp9614Listener. Command
 * methods write frames through the runnable currently held. Port, baud rate, runnable and caller
 * listener are fields shared by open, close and the serial thread, so a new open closes the
 * previous runnable before replacing it.
 */
package com.calmero.scan.uartscan;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calmero.scan.uartscan.uart.SeriaPortUtils;
import com.calmero.scan.uartscan.uart.SerialPortListener;
import com.calmero.scan.uartscan.uart.SerialPortRunnable2;

public class Temp9614Thread extends Thread {
    private final static String TAG = "Temp9614Thread0";
    /**
     * Written by the looper thread in run and read by open's callers, so it is volatile; it stays
     * null until run has prepared the looper.
     */
    private volatile Handler handler;
    /**
     * Port and baud rate persist between opens: overloads without a baud rate reuse the last one
     * set, starting from Config.TEMP_BAUBRATE.
     */
    private String uart_port = Config.TEMP_UART_PORT;
    private int baubrate = Config.TEMP_BAUBRATE;
    private SerialPortRunnable2 tempRunnable;
    private Temp9614Listener temp9614Listener;

    @Override
    public void run() {
        // A posted runnable executes on this thread and holds it while its read loop runs, so a
        // runnable posted by a later open starts only after that loop has ended.
        Looper.prepare();
        handler = new Handler();
        Looper.loop();
    }


    public enum Temp9614ThreadEnum {
        INSTNACE;
        private Temp9614Thread temp9614Thread;

        /**
         * Runs when the enum constant is first used, creating and starting the looper thread that
         * getInstance hands out.
         */
        Temp9614ThreadEnum() {
            temp9614Thread = new Temp9614Thread();
            if (!temp9614Thread.isAlive())
                temp9614Thread.start();

        }

        public Temp9614Thread getInstance() {
            return temp9614Thread;
        }
    }

    /**
     * Set by onInit on the serial thread, whatever the result code; onRead compares against it to
     * drop frames arriving in the first 500 ms.
     */
    long initTime = 0;
    /**
     * 温度串口监听
     */
    private SerialPortListener listener = new SerialPortListener() {
        @Override
        public void onInit(int code) {
            initTime = System.currentTimeMillis();
            Temp9614Listener current = temp9614Listener;
            if (current != null)
                current.onOpen(code);
        }

        @Override
        public void onRead(byte[] data) {
            String hex = SeriaPortUtils.bytesToHexString(data, data.length);
            Log.i("tag", "scan data = " + hex);
            double[] temps = Analysis.getTemp(hex);
            // getTemp gives null for a rejected frame, which is dropped here.
            if (temps == null || temps.length == 0) {
                return;
            }
            //开启串口到采集第一次数据，要延迟500毫秒
            if (System.currentTimeMillis() - initTime <= 500) {
                Log.d("tag", "no use data =" + hex);
                return;
            }
            // Read once: close() on another thread may clear the field meanwhile.
            Temp9614Listener current = temp9614Listener;
            if (current != null)
                current.onRead(temps[0], temps[1]);
        }
    };

    /**
     * 打开串口
     */
    private void open(Temp9614Listener temp9614Listener) {
        // Closing first stops the previous runnable and clears the old listener, so tempRunnable
        // tracks only the port opened here.
        if (tempRunnable != null)
            close();
        this.temp9614Listener = temp9614Listener;
        tempRunnable = new SerialPortRunnable2(uart_port, baubrate, listener);
        // If the looper thread has not created its handler yet, the post is tried once more from
        // the main thread 500 ms later.
        if (handler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.post(tempRunnable);
                }
            }, 500);
        } else
            handler.post(tempRunnable);
    }

    /**
     * 打开串口
     */
    public void open(Config.PORT port, int baubrate, Temp9614Listener temp9614Listener) {
        this.uart_port = port.getPort();
        this.baubrate = baubrate;
        open(temp9614Listener);
    }

    /**
     * 打开串口
     */
    public void open(String port, Temp9614Listener temp9614Listener) {
        this.uart_port = port;
        open(temp9614Listener);
    }

    /**
     * 打开串口
     */
    public void open(Config.PORT port, Temp9614Listener temp9614Listener) {
        this.uart_port = port.getPort();
        open(temp9614Listener);
    }

    /**
     * 向串口发送消息
     */
    public void send(String msg) {
        // This method and the four command methods below do nothing while no runnable is held,
        // that is before open or after close.
        if (tempRunnable != null)
            tempRunnable.send(msg);
    }

    /**
     * 关闭串口
     */
    public void close() {
        // Nulling the listener stops forwarding at once, because onRead reads the field on each
        // frame even if the serial loop has not yet exited.
        if (tempRunnable != null) {
            tempRunnable.close();
            temp9614Listener = null;
            tempRunnable = null;
        }
    }


    public void checkNormalTemp() {
        if (tempRunnable != null) {
            tempRunnable.send(SeriaPortUtils.hexStringToBytes("A545EA"));
        }
    }

    public void checkPeopleTemp() {
        if (tempRunnable != null) {
            tempRunnable.send(SeriaPortUtils.hexStringToBytes("A555FA"));
        }
    }

    public void saveMode() {
        if (tempRunnable != null) {
            tempRunnable.send(SeriaPortUtils.hexStringToBytes("A551F6"));
        }
    }

    public void checkTempOne() {
        if (tempRunnable != null) {
            tempRunnable.send(SeriaPortUtils.hexStringToBytes("A515BA"));
        }
    }


    /**
     * Builds the four-byte frame A5 CC data sum, where data is temp + 100 and sum is the low byte
     * of the three preceding bytes added together. For temp = 20: data = 120 = 0x78, sum = (165 +
     * 204 + 120) % 256 = 233 = 0xE9, giving A5CC78E9. A temp not divisible by 5 is rejected with a
     * warning.
     */
    public void tempAdd(int temp) {
        if (temp % 5 != 0) {
            Log.w(TAG, "data error");
            return;
        }
        String A5H = "A5";
        String CCH = "CC";
        int data = (temp + 100) % 0x100;
        int sum = (0xA5 + 0xCC + data) % 0x100;
        // 每个字节固定两位十六进制
        String dataHex = String.format("%02x", data);
        String sumHex = String.format("%02x", sum);
        String send = A5H + CCH + dataHex + sumHex;
        Log.i(TAG, "temp add=" + send);
        if (tempRunnable != null) {
            tempRunnable.send(SeriaPortUtils.hexStringToBytes(send));
        }
    }

    protected static class Analysis {
        private final static String TAG = "Analysis";

        /**
         * 解析串口数据中的两个温度值
         */
        public static double[] getTemp(String str) {
            // A valid frame is 20 hex characters (10 bytes). Characters 8–11 and 12–15 each hold a
            // 16-bit value, high byte first, in hundredths; 0E10 is 3600, giving 36.00.
            double[] temp = new double[2];
            if (isUseful(str)) {
                String d89 = str.substring(8, 10);
                String d1011 = str.substring(10, 12);
                String d1213 = str.substring(12, 14);
                String d1415 = str.substring(14, 16);
                double d001 = Integer.valueOf(d89 + d1011, 16) / 100.0;
                double d002 = Integer.valueOf(d1213 + d1415, 16) / 100.0;
                Log.i(TAG, d89 + " " + d1011 + " " + d1213 + " " + d1415 + " " + d001 + " " + d002);
                temp[0] = d001;
                temp[1] = d002;

            } else {
                return null;
            }
            return temp;
        }

        private static boolean isUseful(String str) {
            // Only length, the 5A5A prefix and the trailing 14 are checked, and String's prefix
            // and suffix checks are case-sensitive.
            return str.length() == 20 && str.startsWith("5A5A") && str.endsWith("14");
        }
    }
}
