/*
 * Runs a background Looper thread that owns the serial link to a ranging sensor. open creates a
 * SerialPortRunnable for the current port and posts it to this thread's Handler; its listener
 * hex-encodes each read, decodes it as an 8-byte frame into distance, status, mode and interval,
 * and forwards readings inside defaultMode's window to the registered Gy56L1Listener. The set
 * methods build 4-byte command frames with DecodeUtils.encode and write them through send, which
 * does nothing until open has created the runnable. close releases the runnable and drops the
 * listener.
 */
package com.calmero.scan.uartscan;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.calmero.scan.uartscan.uart.SeriaPortUtils;
import com.calmero.scan.uartscan.uart.SerialPortListener;
import com.calmero.scan.uartscan.uart.SerialPortRunnable;

public class Gy56L1Thread extends Thread {
    private static final String TAG = Gy56L1Thread.class.getSimpleName();


    /**
     * Static, so it is shared by every Gy56L1Thread; open, send and close all work on whatever
     * runnable is stored here.
     */
    private static SerialPortRunnable gyRunnable;
    /**
     * Volatile because run() assigns it on this thread while open() reads it on the caller's
     * thread; it stays null until run() has prepared the Looper.
     */
    private volatile Handler handler;
    private String uart_port = Config.GY56L1_UART_PORT;
    private int baubrate = Config.GY56L1_BAUBRATE;
    private static Context myContext;
    /**
     * Chooses the accepted distance window in onRead; it is changed by setMode and by a RESET
     * save, never by the mode reported in incoming frames.
     */
    private GY56L1Mode defaultMode = GY56L1Mode.SIMPLE;

    public enum Gy56L1ThreadEnum {
        INSTANCE;

        /**
         * Runs once, when INSTANCE is first used; the instance field initializer has already run
         * before this body, so the thread object exists here and is started exactly once.
         */
        Gy56L1ThreadEnum() {
            if (!instance.isAlive()) {
                instance.start();
            }
        }

        private Gy56L1Thread instance = new Gy56L1Thread();

        public Gy56L1Thread getInstance() {
            return instance;
        }
    }

    private Gy56L1Thread() {
    }

    public static void init(Context context) {
        myContext = context.getApplicationContext();
    }


    /**
     * Gives this thread its own Looper so open() can post the serial runnable here; loop() blocks
     * for the thread's whole life.
     */
    public void run() {
        Looper.prepare();
        handler = new Handler();
        Looper.loop();
    }

    //测距状态码
    public enum GY56L1RangeStatus {
        /**
         * Codes are compared with the high nibble of frame byte 6; a code with no constant here,
         * such as 3, maps to INVILID.
         */
        OK(0),
        LIGHT(1),
        WEAKSIGNAL(2),
        OUTRANGE(4),
        HARDWAREFAILURE(5),
        NOISE(7),
        OWERFLOW(8),
        INVILID(14);
        private int code;

        GY56L1RangeStatus(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    //短距/长距
    public enum GY56L1Mode {
        /**
         * Arguments are code, start, end: code matches the low two bits of frame byte 6, and start
         * and end bound, exclusively, the distances onRead accepts.
         */
        SHORT(1, 40, 1300),
        SIMPLE(2, 40, 3000),
        LONG(3, 40, 4000);
        private int code;
        private int end;
        private int start;

        GY56L1Mode(int code, int start, int end) {
            this.code = code;
            this.start = start;
            this.end = end;
        }

        /**
         * Command byte sent as two hex characters and framed by DecodeUtils.encode.
         */
        private String getCommand() {
            return "54";
        }

        public int getCode() {
            return code;
        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }
    }

    //设置读取时间
    public enum GY56L1Time {
        /**
         * code is both what setTime sends and what bits 2–3 of frame byte 6 report; time is the
         * interval in ms passed to the listener.
         */
        TIME55(0, 55),
        TIME110(1, 110),
        TIME200(2, 200),
        TIME300(3, 300);
        private int code;
        private int time;

        GY56L1Time(int code, int time) {
            this.code = code;
            this.time = time;
        }

        public int getTime() {
            return time;
        }

        public int getCode() {
            return code;
        }

        private String getCommand() {
            return "10";
        }
    }

    //设置ROI
    public enum GY56L1ROI {
        X1616(0),
        X0808(1),
        X0404(2);
        private int code;

        GY56L1ROI(int code) {
            this.code = code;
        }

        private String getCommand() {
            return "bf";
        }
    }

    //设置读取模式
    public enum GY56L1OutMode {
        Continuous(1),
        Check(2);
        private int code;

        GY56L1OutMode(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        private String getCommand() {
            return "65";
        }
    }

    //参数保存
    public enum GY56L1SaveMode {
        SAVE_NOW(1),
        RESET(2);
        private int code;

        GY56L1SaveMode(int code) {
            this.code = code;
        }

        private String getCommand() {
            return "87";
        }
    }


    private SerialPortListener listener = new SerialPortListener() {
        @Override
        public void onInit(int errcode) {
            Gy56L1Listener current = gy56L1Listener;
            if (current != null) {
                current.onOpen(errcode);
            }
        }

        @Override
        public void onRead(byte[] data) {
            // decode needs exactly 8 two-character byte strings, so a read of any other length
            // returns null and is only logged.
            String myData = SeriaPortUtils.bytesToHexString(data, data.length);

            Log.d(TAG, "data= " + myData);

            int[] temp = new DecodeUtils().decode(myData);
            if (temp == null) {
                Log.w(TAG, "data decode error，data= " + myData);
                return;
            }

            int distance = temp[0];
            // Byte 6 packs three fields: for 0x26, status (0x26>>4)&0xF = 2 is WEAKSIGNAL, mode
            // 0x26&3 = 2 is SIMPLE, and time (0x26>>2)&3 = 1 is 110 ms.
            GY56L1RangeStatus rangeStatus = getGY56L1RangeStatus(temp[1]);
            GY56L1Mode mode = getMode(temp[2]);
            int time = getTime(temp[3]);

            // The window comes from defaultMode, not from this frame's mode; with SIMPLE only 40 <
            // d < 3000 passes, so exactly 40 or 3000 is rejected.
            int min = defaultMode.getStart();
            int max = defaultMode.getEnd();
            //过滤无效数据
            if (min < distance && distance < max) {
                // Read once: close() on another thread may clear the field meanwhile.
                Gy56L1Listener current = gy56L1Listener;
                if (current != null) {
                    current.onRead(rangeStatus, distance, time, mode);
                }
            } else {
                Log.d(TAG, "无效距离数据：" + distance + " min=" + min + " max=" + max);
            }
        }
    };

    private Gy56L1Listener gy56L1Listener;

    /**
     * Closes any earlier runnable before creating the new one; when run() has not yet created the
     * handler, posting is deferred 500 ms on the main Looper.
     */
    private void open(Gy56L1Listener gy56L1Listener) {
        if (gyRunnable != null) {
            close();
        }
        this.gy56L1Listener = gy56L1Listener;
        gyRunnable = new SerialPortRunnable(uart_port, baubrate, listener);
        gyRunnable.setSleepTime(20);
        if (handler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.post(gyRunnable);
                }
            }, 500);
        } else {
            handler.post(gyRunnable);
        }
    }

    /**
     * @param port           串口
     * @param gy56L1Listener 回调监听
     */
    public void open(Config.PORT port, Gy56L1Listener gy56L1Listener) {
        // Only the port changes; baubrate keeps its current value.
        uart_port = port.getPort();
        open(gy56L1Listener);
    }


    public void open(String port, Gy56L1Listener gy56L1Listener) {
        uart_port = port;
        open(gy56L1Listener);
    }

    public void close() {
        if (gyRunnable != null) {
            gyRunnable.close();
            gy56L1Listener = null;
            gyRunnable = null;
        }
    }

    /**
     * Example: TIME200 gives A5 + 10 + 02 + checksum (0xA5+0x10+0x02) % 256 = b7, so the string
     * sent is A51002b7.
     */
    public void setTime(GY56L1Time gy56L1Time) {
        send(new DecodeUtils().encode(gy56L1Time.getCommand(), gy56L1Time.getCode()));
    }


    /**
     * 设置模式
     *
     * @param gy56L1Mode 测距模式
     */
    public void setMode(GY56L1Mode gy56L1Mode) {
        // defaultMode is updated even when no link is open, in which case send() drops the frame.
        String c = new DecodeUtils().encode(gy56L1Mode.getCommand(), gy56L1Mode.getCode());
        defaultMode = gy56L1Mode;
        send(c);
    }

    public void setOutMode(GY56L1OutMode gy56L1OutMode) {
        send(new DecodeUtils().encode(gy56L1OutMode.getCommand(), gy56L1OutMode.getCode()));
    }

    public void setSaveMode(GY56L1SaveMode gy56L1SaveMode) {
        String c = new DecodeUtils().encode(gy56L1SaveMode.getCommand(), gy56L1SaveMode.code);
        // A RESET save also puts the local filter window back to SIMPLE's 40–3000.
        if (gy56L1SaveMode == GY56L1SaveMode.RESET) {
            defaultMode = GY56L1Mode.SIMPLE;
        }
        send(c);
    }

    /**
     * toHex keeps only value % 256, so a single byte is sent; for example 300 goes out as 0x2c.
     */
    public void setUpper(int upper) {
        send(new DecodeUtils().encode("98", upper));
    }

    public void setLower(int lower) {
        send(new DecodeUtils().encode("a9", lower));
    }

    public void setROI(GY56L1ROI gy56L1ROI) {
        send(new DecodeUtils().encode(gy56L1ROI.getCommand(), gy56L1ROI.code));
    }


    /**
     * Takes a hex string such as encode's output; the command is dropped silently when no link is
     * open.
     */
    public void send(String command) {
        if (gyRunnable != null) {
            byte[] bytes = SeriaPortUtils.hexStringToBytes(command);
            gyRunnable.send(bytes);
        }
    }


    private GY56L1RangeStatus getGY56L1RangeStatus(int code) {
        for (GY56L1RangeStatus gy56L1RangeStatus : GY56L1RangeStatus.values()) {
            if (gy56L1RangeStatus.getCode() == code) {
                return gy56L1RangeStatus;
            }
        }
        return GY56L1RangeStatus.INVILID;
    }

    /**
     * Values outside 1–3, such as 0 from low bits 00, fall back to SIMPLE.
     */
    private GY56L1Mode getMode(int code) {
        for (GY56L1Mode mode : GY56L1Mode.values()) {
            if (mode.getCode() == code) {
                return mode;
            }
        }
        return GY56L1Mode.SIMPLE;
    }

    /**
     * getTimeCode masks to two bits, so codes arriving from onRead are 0–3 and always match a
     * constant.
     */
    private int getTime(int code) {
        for (GY56L1Time time : GY56L1Time.values()) {
            if (time.getCode() == code) {
                return time.getTime();
            }
        }
        return GY56L1Time.TIME110.getTime();
    }

    /**
     * Converts between hex strings and frames: incoming frames are 8 bytes beginning with two 0x5A
     * bytes and ending in a checksum, outgoing ones are A5, command, data, checksum.
     */
    private class DecodeUtils {
        private static final int LENGTH = 8;
        private static final String START = "5A";

        /**
         * 16进制字符串转换为字符串数组，每两位是一个元素。
         * e.g. 16进制：5A 05 00 01 50 00 BF FF
         * 转换字符数组：[5A,05,00,01,50,00,bf,ff]
         *
         * @param data 16进制字符串
         * @return 每两位一组的字符串数组，格式错误时返回 null
         */
        private String[] splitBytes(String data) {
            if (data == null) {
                Log.e(TAG, "data is null");
                return null;
            }
            if (data.length() % 2 != 0) {
                Log.e(TAG, "data error ，data = " + data);
                return null;
            }
            String[] result = new String[data.length() / 2];
            for (int i = 0; i <= result.length - 1; i++) {
                result[i] = data.substring(2 * i, 2 * (i + 1));
            }
            return result;
        }

        private boolean isMatchLength(String[] command) {
            if (command == null) {
                return false;
            }
            if (command.length == LENGTH) {
                return true;
            }
            return false;
        }

        private boolean isMatchStart(String[] command) {
            if (command == null) {
                return false;
            }
            // isMatchLength runs first in decode, so at least two elements exist; both must equal
            // START.
            int t0 = Integer.valueOf(command[0], 16);
            int t1 = Integer.valueOf(command[1], 16);
            int t2 = Integer.valueOf(START, 16);
            if (t0 == t1 && t0 == t2) {
                return true;
            }
            return false;
        }


        private boolean isMatchEnd(String[] command) {
            if (command == null) {
                return false;
            }
            // The sum of every byte but the last, modulo 256, must equal the last byte; bytes
            // summing to 0x1FF need a final 0xFF.
            int sum = 0;
            for (int i = 0; i < command.length - 1; i++) {
                int temp = Integer.valueOf(command[i], 16);
                sum += temp;
            }
            sum = sum % 256;
            if (sum == Integer.valueOf(command[command.length - 1], 16)) {
                return true;
            }
            return false;
        }

        private int getDistance(String h, String l) {
            if (h == null || l == null) {
                return 0;
            }
            int hValue = Integer.valueOf(h, 16);
            int lValue = Integer.valueOf(l, 16);
            // Big-endian: 0x01, 0x2C gives 1*256 + 44 = 300 mm.
            return hValue * 256 + lValue;
        }

        private int getRangeStatusCode(String command) {
            if (command == null) {
                return GY56L1RangeStatus.INVILID.getCode();
            }
            int val = Integer.valueOf(command, 16);
            return (val >> 4) & 0xF;
        }

        public int getTimeCode(String command) {
            //0:55ms  1:110ms 2:200ms  3:300ms
            if (command == null) {
                return 1;
            }
            int val = Integer.valueOf(command, 16);
            return (val >> 2) & 0x3;
        }

        public int getMode(String command) {
            //1：短距 2：普通 3：长距
            if (command == null) {
                return 2;
            }
            int val = Integer.valueOf(command, 16);
            return val & 0b0011;
        }

        public int[] decode(String data) {
            String[] c = splitBytes(data);
            if (isMatchLength(c)
                    && isMatchStart(c)
                    && isMatchEnd(c)
                    ) {
                int[] result = new int[4];
                // Bytes 2 and 3 are never read; distance comes from bytes 4–5 and the other three
                // fields from byte 6.
                result[0] = getDistance(c[4], c[5]);
                result[1] = getRangeStatusCode(c[6]);
                result[2] = getMode(c[6]);
                result[3] = getTimeCode(c[6]);
                return result;
            } else {
                return null;
            }
        }

        //组装命令：帧头A5 + 命令 + 数据 + 校验和
        public String encode(String command, int data) {
            if (command.length() != 2) {
                Log.e(TAG, "command length is not 2,command = " + command);
                return null;
            }
            String d = toHex(data);
            // The header, command and data bytes are summed, and the sum modulo 256 becomes the
            // trailing checksum byte.
            int sum = Integer.valueOf("A5", 16) + Integer.valueOf(command, 16)
                    + Integer.valueOf(d, 16);
            sum = sum % 256;
            String c2 = toHex(sum);
            return new StringBuffer().append("A5").append(command).append(d).append(c2).toString();
        }

        private String toHex(int i) {
            // Pads to two lowercase hex digits so every value takes exactly one byte of the
            // command string.
            String hex = Integer.toHexString(i % 256);
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            return hex;
        }
    }
}
