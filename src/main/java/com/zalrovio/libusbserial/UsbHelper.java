/*
 * Wraps Android USB host access for serial adapters: listing ports, asking for permission, opening
 * a port with a background reader, writing and closing. Permission replies arrive as a broadcast
 * that the receiver forwards to the listener from the latest requestPermission call, so resume
 * must register it first and pause undoes that. Only one reader exists at a time in
 * mSerialIoManager; open and close stop it, and open starts a new one on its single-thread
 * executor after a port opens.
 */
package com.zalrovio.libusbserial;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbHelper {

    /**
     * 用户授权USB设备 Activity Action
     */
    public static final String INTENT_ACTION_GRANT_USB = "com.zalrovio.libusbserial.GRANT_USB";


    private Context context;
    private UsbManager mUsbManager;
    private BroadcastReceiver mUsbReceiver;
    private SerialInputOutputManager mSerialIoManager;
    /**
     * Readers run on this single background thread, so the listener passed to open is called there
     * rather than on the caller's thread.
     */
    final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private UsbPermissionListener listener;

    public UsbHelper(Context context) {
        this.context = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mUsbReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals(INTENT_ACTION_GRANT_USB)) {
                    // A reply without the extra counts as a denial.
                    boolean granted =
                            intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        if (listener != null) {
                            listener.onPermissionsGranted();
                        }
                    } else {
                        if (listener != null) {
                            listener.onPermissionDenied();
                        }
                    }
                }

            }
        };
    }

    /**
     * 获得可用的串口
     *
     * @return 返回串口列表
     */
    public List<UsbSerialPort> getUsbDevices() {
        // Find all available drivers from attached devices.
        List<UsbSerialDriver> drivers =
                UsbSerialProber.getDefaultProber().findAllDrivers(mUsbManager);
        //获得全部的串口
        List<UsbSerialPort> result = new ArrayList<>();
        // A driver with several ports, such as a multi-channel adapter, adds each of them.
        for (UsbSerialDriver driver : drivers) {
            List<UsbSerialPort> ports = driver.getPorts();
            result.addAll(ports);
        }
        return result;
    }

    /**
     * 注册广播
     */
    public void resume() {
        // register the broadcast receiver
        context.registerReceiver(mUsbReceiver, new IntentFilter(INTENT_ACTION_GRANT_USB));
    }

    /**
     * 注销广播
     */
    public void pause() {
        // Android throws IllegalArgumentException if the receiver is not registered, so call this
        // only after resume.
        context.unregisterReceiver(mUsbReceiver);
    }

    /**
     * 判断是否已经获得权限
     */
    public boolean hasPermission(UsbDevice device) {
        return mUsbManager.hasPermission(device);
    }

    /**
     * 申请USB权限
     */
    public void requestPermission(UsbDevice device, UsbPermissionListener listener) {
        // Replaces any earlier listener, so a reply to an older request goes to this one.
        this.listener = listener;
        PendingIntent usbPermissionIntent =
                PendingIntent.getBroadcast(context, 0, new Intent(INTENT_ACTION_GRANT_USB), 0);
        mUsbManager.requestPermission(device, usbPermissionIntent);
    }

    /**
     * 打开串口
     */
    public boolean open(UsbSerialPort sPort, int baudRate, SerialInputOutputManager.Listener mListener) {
        boolean isSuccess = true;
        try {
            UsbDeviceConnection connection =
                    mUsbManager.openDevice(sPort.getDriver().getDevice());
            sPort.open(connection);
            // A baud rate of 0 falls back to 9600; framing is always 8 data bits, 1 stop bit and
            // no parity.
            sPort.setParameters(baudRate == 0 ? 9600 : baudRate, 8, 1,
                    UsbSerialPort.PARITY_NONE);
        } catch (Exception e) {
            // A failed open or setParameters closes the port and makes open return false instead
            // of throwing.
            try {
                sPort.close();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            isSuccess = false;
        } finally {
            // Runs whether open succeeded or failed. Any previous reader is stopped; a new one
            // starts only on a port that opened.
            stopIoManager(sPort);
            if (isSuccess) {
                startIoManager(sPort, mListener);
            }
        }
        return isSuccess;
    }

    /**
     * 关闭串口
     */
    public void close(UsbSerialPort sPort) {
        // Stopping the reader first ends its read loop before the port it reads from is closed.
        stopIoManager(sPort);
        if (sPort != null) {
            try {
                sPort.close();
            } catch (IOException e) {
                // Ignore.
                e.printStackTrace();
            }
        }
    }

    /**
     * 结束串口监听
     */
    private void stopIoManager(UsbSerialPort sPort) {
        if (mSerialIoManager != null) {
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * 开始串口监听
     */
    private void startIoManager(UsbSerialPort sPort, SerialInputOutputManager.Listener mListener) {
        if (sPort != null) {
            mSerialIoManager = new SerialInputOutputManager(sPort, mListener);
            // The reader loop runs on the executor thread until stopIoManager calls stop.
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * 串口发送数据
     */
    public void send(UsbSerialPort sPort, byte[] data) throws Exception {
        if (sPort != null && data != null) {
            // The 10 is the write timeout in milliseconds; an IOException from the port reaches
            // the caller.
            sPort.write(data, 10);
        }
    }
}
