/*
 * Runs a background Looper thread that owns a keypad serial link, by default /dev/ttyS4 at 19200
 * baud. open creates a SerialPortRunnable2 on the chosen port and posts it to this thread's
 * Handler; the shared listener hex-encodes each read and maps a single key code to a key string
 * for the registered KeyBoardListener. Reads arriving within 500 ms after onInit are discarded.
 * The runnable is held per instance, and there is no method for writing to the port.
 */
package com.calmero.scan.uartscan;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.calmero.scan.uartscan.uart.SeriaPortUtils;
import com.calmero.scan.uartscan.uart.SerialPortListener;
import com.calmero.scan.uartscan.uart.SerialPortRunnable2;

public class KeyBoardThread extends Thread {
    private static final String TAG = "KeyBoardThread";
    private SerialPortRunnable2 keyBoardRunnable;
    private volatile Handler handler;
    private String uart_port = Config.KEYBOARD_UART_PORT;
    private int baubrate = Config.KEYBOARD_BAUBRATE;


    public enum KeyBoardThreadEnum {
        INSTNACE;

        /**
         * Runs once, when INSTNACE is first used; the field initializer has already created
         * keyBoardThread before this body, so the thread is started exactly once.
         */
        KeyBoardThreadEnum() {
            if (!keyBoardThread.isAlive()) {
                keyBoardThread.start();
            }
        }

        private KeyBoardThread keyBoardThread = new KeyBoardThread();

        public KeyBoardThread getInstance() {
            return keyBoardThread;
        }
    }



    /**
     * Maps the hex form of one received byte to the string passed to the listener; because enum
     * constants are shared, a setter call changes the mapping for the whole process.
     */
    private enum K_V {
        NUM0("30", "0"),
        NUM1("31", "1"),
        NUM2("32", "2"),
        NUM3("33", "3"),
        NUM4("34", "4"),
        NUM5("35", "5"),
        NUM6("36", "6"),
        NUM7("37", "7"),
        NUM8("38", "8"),
        NUM9("39", "9"),
        POINT("2E", "."), //"."
        K_SURE("0D", "Y"), //"确定键" || "Y"
        K_ADD("2B", "+"), //"‘+’键"
        K_SUBTRACT("2D", "-"), //‘-’键
        K_DELETE("7F", "D"),//删除键
        K_ALL("10", "ALL"); //全选键 ALL
        private String code;
        private String value;

        K_V(String command, String data) {
            this.code = command;
            this.value = data;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    @Override
    public void run() {
        Looper.prepare();
        handler = new Handler();
        Looper.loop();
    }

    /**
     * Time of the last onInit; onRead drops anything arriving within 500 ms of it.
     */
    long initTime = 0;
    private SerialPortListener listener = new SerialPortListener() {
        @Override
        public void onInit(int errcode) {
            initTime = System.currentTimeMillis();
            KeyBoardListener current = keyBoardListener;
            if (current != null) {
                current.onOpen(errcode);
            }
        }

        @Override
        public void onRead(byte[] data) {
            // The whole read is compared as one hex string, so a read holding two key bytes, e.g.
            // 3132, matches no entry and is dropped.
            String temp = SeriaPortUtils.bytesToHexString(data, data.length);
            Log.i("tag", "scan data = " + temp);


            long nowTime = System.currentTimeMillis();
            long elapsed = nowTime - initTime;
            // Example: a read 300 ms after onInit is discarded and one at 600 ms is processed;
            // while initTime is still 0, elapsed is huge and reads pass.
            if (elapsed <= 500) {
                Log.d("tag", "no use data =" + temp);
                return;
            }

            String result = "";
            for (K_V kv : K_V.values()) {
                if (TextUtils.equals(kv.getCode(), temp)) {
                    result = kv.getValue();
                    break;
                }
            }
            // An unmapped code leaves result empty, so the listener is not called.
            if (TextUtils.isEmpty(result)) {
                Log.d(TAG, "no data");
                return;
            }

            // Read once: close() on another thread may clear the field meanwhile.
            KeyBoardListener current = keyBoardListener;
            if (current != null) {
                current.onRead(result);
            }
        }
    };
    private KeyBoardListener keyBoardListener;

    /**
     * Closes any earlier runnable first; if run() has not created the handler yet, posting waits
     * 500 ms on the main Looper.
     */
    private void open(KeyBoardListener keyBoardListener) {
        if (keyBoardRunnable != null) {
            close();
        }
        this.keyBoardListener = keyBoardListener;
        keyBoardRunnable = new SerialPortRunnable2(uart_port, baubrate, listener);
        if (handler == null) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    handler.post(keyBoardRunnable);
                }
            }, 500);
        } else {
            handler.post(keyBoardRunnable);
        }
    }

    /**
     * The only overload that also changes baubrate; the new rate persists for later opens that
     * take no rate.
     */
    public void open(Config.PORT port, int baubrate, KeyBoardListener keyBoardListener) {
        uart_port = port.getPort();
        this.baubrate = baubrate;
        open(keyBoardListener);

    }

    public void open(String port, KeyBoardListener keyBoardListener) {
        uart_port = port;
        open(keyBoardListener);
    }

    public void open(Config.PORT port, KeyBoardListener keyBoardListener) {
        uart_port = port.getPort();
        open(keyBoardListener);
    }

    /**
     * After this, open() must be called again before any key is forwarded.
     */
    public void close() {
        if (keyBoardRunnable != null) {
            keyBoardRunnable.close();
            keyBoardListener = null;
            keyBoardRunnable = null;
        }
    }


}
