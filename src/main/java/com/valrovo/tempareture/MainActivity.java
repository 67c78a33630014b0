/*
 * Drives a temperature sensor behind a CH34x USB serial adapter. onCreate creates the shared
 * driver in MyApp, opens the device, and only then configures it, because configDevice does
 * nothing until isOpen is set. Requests go out through write as framed commands. ReadThread reads
 * replies on its own thread and posts them to readHandler, which updates the views on the main
 * thread. The same handler runs three self-repeating poll loops, one per reading, which the
 * buttons stop for a single reading or restart. isOpen is the flag the UI thread and the read
 * thread share to start and stop reading.
 */
package com.valrovo.tempareture;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

public class MainActivity extends AppCompatActivity {

    public static String TAG = "MainActivity";

    public SharedPreferences sharePrefSettings;
    public String act_string;

    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";

    protected final Object ThreadLock = new Object();

    public byte writeIndex = 0;
    public byte readIndex = 0;

    public boolean isConfiged = false;

    public boolean READ_ENABLE = false;

    public byte[] writeBuffer;
    public byte[] readBuffer;
    public byte baudRate_byte;
    public byte stopBit;
    public byte dataBit;
    public byte parity;
    public byte flowControl;

    public ReadThread handlerThread;


    StringBuilder stringBuilder = new StringBuilder();

    TextView mLogTextView;
    TextView mTempTextView;
    TextView mReadRateTextView;
    TextView mEnvTempTextView;
    TextView mReadTempOffsetTextView;

    EditText mSetLenEdt;
    EditText mSetRateEdt;
    EditText mSetArgEdt;

    Button mHeadTempBtn;
    Button mNormalTempBtn;
    Button mSingleTempBtn;

    Button mReadRateBtn;
    Button mReadTempOffsetBtn;

    Button mSetArgBtn;
    Button mSetRateBtn;
    Button mSetLenBtn;

    private volatile boolean isOpen;//设备是否打开
    private MainActivity activity;//上下文

    private int retval;//返回值

    public int status;
    public int numBytes;

    /**
     * Message codes for the three poll loops. Replies from ReadThread are posted with code 0, so
     * they never match these.
     */
    private static final int REC_WHAT = 105;
    private static final int HEAD_TEMP_WHAT = 106;
    private static final int TEMP_WHAT = 107;
    private static final int ENV_WHAT = 108;

    /**
     * Command bytes placed in each request frame. A reply carries the same byte back, and
     * readHandler switches on it.
     */
    private static final int CMD_ENV_TEMPERATURE = 0x02;
    private static final int CMD_TEMPERATURE = 0x03;
    private static final int CMD_DISTANCE = 0x05;
    private static final int CMD_HEAD_TEMPERATURE = 0x01;
    private static final int CMD_RATE = 0x04;

    public int actualNumBytes;

    public byte count;

    public int baudRate;

    /**
     * Created while the activity is constructed on the main thread, so its messages run there and
     * may touch views. ReadThread reaches the UI only by posting to it.
     */
    @SuppressLint("HandlerLeak")
    Handler readHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            if (msg.what == ENV_WHAT) {
                write((byte) CMD_ENV_TEMPERATURE, null);
                // Each poll loop re-arms itself, so one message per code stays queued until
                // removeMessages cancels it in single-shot mode or onDestroy.
                readHandler.sendEmptyMessageDelayed(ENV_WHAT, 400);
                return;
            }

            if (msg.what == TEMP_WHAT) {
                write((byte) CMD_TEMPERATURE, null);
                readHandler.sendEmptyMessageDelayed(TEMP_WHAT, 700);
                return;
            }

            if (msg.what == HEAD_TEMP_WHAT) {
                write((byte) CMD_HEAD_TEMPERATURE, null);
                readHandler.sendEmptyMessageDelayed(HEAD_TEMP_WHAT, 700);
                return;
            }

            // Any other message is a reply frame posted by ReadThread, with code 0 and the parsed
            // frame as its object.
            TemperatureUsbControl.TempData tempData = (TemperatureUsbControl.TempData) msg.obj;
            if (tempData == null) return;
            switch (tempData.cmd) {
                case CMD_HEAD_TEMPERATURE:
                    // bytes2Int gives hundredths of a degree, so 3692 is shown as 36.92.
                    int temp = tempData.bytes2Int();
                    // A failed head reading is skipped silently, whereas the two cases below show
                    // a toast.
                    if (temp == -1) return;
                    mTempTextView.setText(temp / 100f + "度");
                    break;
                case CMD_ENV_TEMPERATURE:
                    temp = tempData.bytes2Int();
                    if (temp == -1) {
                        Toast.makeText(MainActivity.this, "读取失败", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Both readings share one text view, so each keeps its last value in a field
                    // and every update rewrites the whole line.
                    envTemp = temp / 100f + "";
                    mEnvTempTextView.setText("环境：" + envTemp + " 普通温度：" + normalTemp);
                    break;
                case CMD_TEMPERATURE:
                    temp = tempData.bytes2Int();
                    if (temp == -1) {
                        Toast.makeText(MainActivity.this, "读取失败", Toast.LENGTH_LONG).show();
                        return;
                    }
                    normalTemp = temp / 100f + "";
                    mEnvTempTextView.setText("环境：" + envTemp + " 普通温度：" + normalTemp);
                    break;
                case CMD_RATE:
                    // A zero first payload byte is taken as success. Any other value shows
                    // nothing.
                    if (tempData.data[0] == 0x00) {
                        Toast.makeText(MainActivity.this, "设置发射率成功", Toast.LENGTH_LONG).show();
                    }
                    break;
                case CMD_DISTANCE:
                    if (tempData.data[0] == 0x00) {
                        Toast.makeText(MainActivity.this, "设置距离成功", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * Placeholders shown until the first reply of each kind arrives.
     */
    String envTemp = "--.--";
    String normalTemp = "--.--";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A new driver replaces the shared one each time the activity is created.
        MyApp.driver = new CH34xUARTDriver((UsbManager) getSystemService(Context.USB_SERVICE), this, ACTION_USB_PERMISSION);

        initUI();


        //判断硬件是否支持
        if (!MyApp.driver.UsbFeatureSupported()) {
            // Showing the dialog does not stop onCreate, so the open attempt below still runs.
            // Confirming the dialog ends the process.
            Dialog dialog = new AlertDialog.Builder(MainActivity.this)
                    .setTitle("提示")
                    .setMessage("您的手机不支持USB HOST，请更换其他手机再试！")
                    .setPositiveButton("确认",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    System.exit(0);
                                }
                            }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        writeBuffer = new byte[512];
        readBuffer = new byte[512];
        isOpen = false;
        activity = MainActivity.this;
        // 9600 baud, 8 data bits, 1 stop bit, no parity, no flow control. configDevice applies
        // these through SetConfig.
        baudRate = 9600;
        stopBit = 1;
        dataBit = 8;
        parity = 0;
        flowControl = 0;
        // The order matters: configDevice only acts once openDevice has set isOpen.
        openDevice();
        configDevice();
    }

    /**
     * Builds one request frame: '@', a length byte, the command, the payload, an XOR checksum, and
     * a carriage return. The frame is written to the shared driver.
     */
    private void write(byte cmd, byte[] data) {
        // Requests made before the device is open, or after it closes, are dropped without notice.
        if (!isOpen) return;

        if (data == null) data = new byte[0];
        // Three header bytes, the payload, then one byte each for the checksum and the terminator.
        // A request with no payload is therefore 5 bytes.
        byte[] temp = new byte[3 + data.length + 2];
        int i = 0;

        temp[i++] = '@';
        // The length counts the command byte plus the payload. ReadThread reads replies with the
        // same rule.
        temp[i++] = (byte) (data.length + 1);
        temp[i++] = cmd;

        System.arraycopy(data, 0, temp, 3, data.length);
        i = i + data.length;

        // XOR of every byte before the checksum. For CMD_TEMPERATURE with no payload: 0x40 ^ 0x01
        // ^ 0x03 = 0x42, so the frame is 40 01 03 42 0D.
        byte sum = (byte) (temp[0] ^ temp[1]);
        for (int j = 2; j < i; j++) {
            sum = (byte) (sum ^ temp[j]);
        }

        temp[i++] = sum;
        temp[i] = '\r';

        MyApp.driver.WriteData(temp, temp.length);
    }

    /**
     * Applies the serial settings and, on success, starts the three poll loops. Each loop then
     * re-arms itself from readHandler.
     */
    private void configDevice() {
        if (isOpen) {
            //配置串口波特率函数
            if (MyApp.driver.SetConfig(baudRate, dataBit, stopBit, parity, flowControl)) {
                Toast.makeText(this, "配置成功", Toast.LENGTH_SHORT).show();
                // Start delays of 500, 620 and 750 ms send the first command of each loop at a
                // different time.
                readHandler.sendEmptyMessageDelayed(ENV_WHAT, 500);
                readHandler.sendEmptyMessageDelayed(TEMP_WHAT, 620);
                readHandler.sendEmptyMessageDelayed(HEAD_TEMP_WHAT, 750);
            } else {
                Toast.makeText(this, "配置失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Acts as a toggle. When closed, it asks for permission, enumerates and opens the adapter,
     * initialises the UART, and starts ReadThread. When already open, it closes the device.
     */
    private void openDevice() {
        if (!isOpen) {
            // This local retval hides the field of the same name. A nonzero result here skips
            // every branch below without a message.
            int retval = MyApp.driver.ResumeUsbPermission();
            if (retval == 0) {
                retval = MyApp.driver.ResumeUsbList();
                if (retval == -1)//ResumeUsbList方法用于枚举CH34X设备以及打开相关设备
                {
                    Toast.makeText(MainActivity.this, "打开失败", Toast.LENGTH_SHORT).show();
                    MyApp.driver.CloseDevice();
                } else if (retval == 0) {
                    if (MyApp.driver.mDeviceConnection != null) {
                        // isOpen is only set once UartInit succeeds. On failure the method returns
                        // with the device unmarked, so configDevice and write do nothing.
                        if (MyApp.driver.UartInit()) {

                        } else {
                            Toast.makeText(MainActivity.this, "初始化失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(MainActivity.this, "打开usb成功", Toast.LENGTH_SHORT).show();

                        // The flag must be set before the thread starts, or its loop would see
                        // false and exit at once.
                        isOpen = true;
                        // 开启读取线程
                        ReadThread read = new ReadThread();
                        read.start();
                    } else {
                        Toast.makeText(MainActivity.this, "打开usb失败", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Any result from ResumeUsbList other than -1 or 0 is treated as missing
                    // permission. The user can exit or dismiss.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);//以下的提示为弹窗
                    builder.setIcon(R.mipmap.ic_launcher);
                    builder.setTitle("未授权限");
                    builder.setMessage("确认退出吗？");
                    builder.setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    System.exit(0);
                                }
                            });
                    builder.setNegativeButton("返回",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            }
        } else {
            // Clearing the flag and waiting 200 ms gives ReadThread time to leave its loop before
            // the device is closed.
            isOpen = false;
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            MyApp.driver.CloseDevice();
        }
    }

    /**
     * Reads from the adapter in a loop until isOpen is cleared. Each read is parsed on its own
     * from offset 0, so only one frame per read, starting at its first byte, is handed to
     * readHandler.
     */
    private class ReadThread extends Thread {

        @Override
        public void run() {

            byte[] buffer = new byte[128];
            while (true) {
                if (!isOpen) {
                    break;
                }
                // The loop polls without sleeping. A read of zero or fewer bytes is simply
                // retried.
                int length = MyApp.driver.ReadData(buffer, 128);
                if (length > 0) {
                    // 0x40 is '@', the same start byte that write uses.
                    if (buffer[0] == 0x40) {
                        TemperatureUsbControl.TempData tempData = new TemperatureUsbControl.TempData();
                        // The length byte is signed, so values above 127 read as negative and the
                        // chunk is dropped, as is one shorter than its length byte says.
                        tempData.len = buffer[1];
                        if (tempData.len > 0 && tempData.len + 2 <= length) {
                            tempData.cmd = buffer[2];
                            // Payload size is the length byte minus the command byte. A length of
                            // 1 leaves data null, and bytes2Int then returns -1.
                            int len = tempData.len - 1;
                            if (len > 0) {
                                byte[] data = new byte[len];
                                // Copies the len payload bytes from offset 3, all within this read.
                                System.arraycopy(buffer, 3, data, 0, len);
                                tempData.data = data;
                            }

                            // A plain Message keeps code 0, which matches no poll code, so
                            // readHandler treats it as a reply.
                            Message m = new Message();
                            m.obj = tempData;
                            readHandler.sendMessage(m);
                        }
                    }
                }
            }

        }
    }


    @Override
    public void onDestroy() {
        // Clearing the flag first stops the read thread's loop before the device is closed; the
        // poll loops are cancelled so that they do not outlive the screen.
        isOpen = false;
        readHandler.removeCallbacksAndMessages(null);
        MyApp.driver.CloseDevice();
        super.onDestroy();
    }

    /**
     * Must run after setContentView so the views exist. All eight buttons share one listener,
     * which dispatches on the view id.
     */
    private void initUI() {
        mLogTextView = findViewById(R.id.log_tv);
        mTempTextView = findViewById(R.id.temp_tv);
        mEnvTempTextView = findViewById(R.id.envirm_temp_tv);
        mReadRateTextView = findViewById(R.id.read_rate_tv);
        mReadTempOffsetTextView = findViewById(R.id.read_temp_offset_tv);

        mSetLenEdt = findViewById(R.id.set_len_edt);
        mSetRateEdt = findViewById(R.id.set_rate_edt);
        mSetArgEdt = findViewById(R.id.set_args_edt);

        mHeadTempBtn = findViewById(R.id.head_temp_btn);
        mNormalTempBtn = findViewById(R.id.head_normal_btn);
        mSingleTempBtn = findViewById(R.id.single_btn);
        mReadRateBtn = findViewById(R.id.read_rate_btn);
        mReadTempOffsetBtn = findViewById(R.id.read_temp_offset_btn);
        mSetArgBtn = findViewById(R.id.set_args_btn);
        mSetRateBtn = findViewById(R.id.set_rate_btn);
        mSetLenBtn = findViewById(R.id.set_len_btn);

        mHeadTempBtn.setOnClickListener(onClickListener);
        mNormalTempBtn.setOnClickListener(onClickListener);
        mSingleTempBtn.setOnClickListener(onClickListener);
        mReadRateBtn.setOnClickListener(onClickListener);
        mReadTempOffsetBtn.setOnClickListener(onClickListener);
        mSetArgBtn.setOnClickListener(onClickListener);
        mSetRateBtn.setOnClickListener(onClickListener);
        mSetLenBtn.setOnClickListener(onClickListener);
    }


    /**
     * True after a single reading stops the poll loops. The two polling buttons restart the loops
     * only when it is set, so a repeated press does not start a second set of loops.
     */
    private boolean isSingle = false;
    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                // Both polling buttons do the same thing: restart the three loops after short 50,
                // 60 and 70 ms delays, and only when single mode is on.
                case R.id.head_temp_btn:
                    if (isSingle) {
                        isSingle = false;
                        readHandler.sendEmptyMessageDelayed(ENV_WHAT, 50);
                        readHandler.sendEmptyMessageDelayed(TEMP_WHAT, 60);
                        readHandler.sendEmptyMessageDelayed(HEAD_TEMP_WHAT, 70);
                    }
                    break;
                case R.id.head_normal_btn:
                    if (isSingle) {
                        isSingle = false;
                        readHandler.sendEmptyMessageDelayed(ENV_WHAT, 50);
                        readHandler.sendEmptyMessageDelayed(TEMP_WHAT, 60);
                        readHandler.sendEmptyMessageDelayed(HEAD_TEMP_WHAT, 70);
                    }
                    break;
                // Removes the pending loop messages so no poll re-arms, then sends one request of
                // each kind. Replies still arrive through ReadThread and readHandler.
                case R.id.single_btn:
                    isSingle = true;
                    readHandler.removeMessages(ENV_WHAT);
                    readHandler.removeMessages(TEMP_WHAT);
                    readHandler.removeMessages(HEAD_TEMP_WHAT);
                    write((byte) CMD_HEAD_TEMPERATURE, null);
                    // These 20 ms pauses block the main thread between writes to space out the
                    // three requests.
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    write((byte) CMD_ENV_TEMPERATURE, null);
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    write((byte) CMD_TEMPERATURE, null);
                    break;
                case R.id.read_rate_btn:

                    break;
                case R.id.read_temp_offset_btn:
                    break;
                case R.id.set_args_btn:
                    Toast.makeText(MainActivity.this, "未实现", Toast.LENGTH_LONG).show();
                    break;
                case R.id.set_len_btn:
                    String distance = mSetLenEdt.getText().toString();
                    // isDigitsOnly rejects signs and decimals; a value that does not fit the one
                    // unsigned byte sent, over 255, is refused too.
                    if (TextUtils.isEmpty(distance) || !TextUtils.isDigitsOnly(distance)
                            || distance.length() > 3 || Integer.parseInt(distance) > 255) {
                        return;
                    }
                    // Values from 128 to 255 become negative Java bytes but keep the same bits on
                    // the wire. For example, 200 is sent as 0xC8.
                    write((byte) CMD_DISTANCE, new byte[]{(byte) Integer.parseInt(distance)});
                    break;
                case R.id.set_rate_btn:
                    String rate = mSetRateEdt.getText().toString();
                    if (TextUtils.isEmpty(rate) || !TextUtils.isDigitsOnly(rate)
                            || rate.length() > 3 || Integer.parseInt(rate) > 255) {
                        return;
                    }
                    // Validated the same way as the distance, then sent as a one-byte payload with
                    // CMD_RATE.
                    write((byte) CMD_RATE, new byte[]{(byte) Integer.parseInt(rate)});
                    break;
            }
        }
    };
}
