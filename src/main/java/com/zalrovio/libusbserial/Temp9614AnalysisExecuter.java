/*
 * Reassembles temperature frames from hex text that arrives in arbitrary chunks and reports each
 * decoded pair to the listener. Text accumulates in one buffer across analysisData calls; analysis
 * trims it to the first 5A5A, cuts 20-character frames ending in 14, decodes them with
 * AnalysisTemp9614 and repeats on what remains. The other methods only build command bytes for the
 * caller to send.
 */
package com.zalrovio.libusbserial;

import android.util.Log;

import com.calmero.scan.uartscan.uart.SeriaPortUtils;

/**
 * 判断接收的数据并解析
 */

public class Temp9614AnalysisExecuter {
    private static final String START_CMD = "5A5A";
    private static final String END_CMD = "14";
    private static final String TAG = "Temp9614Analysis";
    private static final String NORMAL_MODE = "A545EA";
    private static final String PEOPLE_MODE = "A555FA";
    private static final String SAVE_MODE = "A551F6";
    private static final String CHECK_ONE = "A515BA";
    private static final int CMD_LENGTH = 20;

    /**
     * Holds the unconsumed tail, such as a partial frame, until the next chunk completes it.
     */
    private StringBuffer buffer = new StringBuffer();

    private Temp9614Listener listener;

    public void setListener(Temp9614Listener listener) {
        this.listener = listener;
    }

    public void analysisData(String data) {
        buffer.append(data);
        analysis();
    }

    private void analysis() {
        Log.i(TAG, "abc0 = " + buffer.toString());
        //判断是否包含起始指令
        int startIndex = buffer.indexOf(START_CMD);
        // Nothing is dropped here, so a header split across chunks, like 5A then 5A..., still
        // matches later.
        if (startIndex == -1) {//未找到起始指令
            return;
        } else {//找到指令，提取开始位置之后的指令
            buffer.replace(0, startIndex, "");
            Log.i(TAG, "abc1 = " + buffer.toString());
        }
        //查找结束指令
        if (buffer.length() >= CMD_LENGTH) {//字符长度满足有效数据
            String data = buffer.substring(0, CMD_LENGTH);
            Log.i(TAG, "abc2 = " + buffer.toString() + " " + data);
            // A frame without the 14 trailer loses its header, and the search goes on to the next
            // one.
            if (!data.endsWith(END_CMD)) {//排除错误数据
                // Removing only the four header characters lets a real header inside the rejected
                // 20 characters still be found.
                buffer.replace(0, START_CMD.length(), "");
                analysis();
                return;
            }
            //删除有效数据
            buffer.replace(0, CMD_LENGTH, "");
            Log.i(TAG, "abc3 = " + buffer.toString());
            double[] temp = AnalysisTemp9614.getTemp(data);
            Log.i(TAG, "获得温度=" + temp[0] + " " + temp[1]);
            if (listener != null) {
                listener.onResult(temp[0], temp[1]);
            }
            // The chunk may hold more frames.
            analysis();
        }
    }

    /**
     * 人体模式
     */
    public byte[] checkNormalTempCmd() {
        return SeriaPortUtils.hexStringToBytes(NORMAL_MODE);
    }

    /**
     * 表面模式
     */
    public byte[] checkPeopleTempCmd() {
        return SeriaPortUtils.hexStringToBytes(PEOPLE_MODE);
    }

    /**
     * 保存模式
     */
    public byte[] saveModeCmd() {
        return SeriaPortUtils.hexStringToBytes(SAVE_MODE);
    }

    /**
     * 读取一次
     */
    public byte[] checkTempOneCmd() {
        return SeriaPortUtils.hexStringToBytes(CHECK_ONE);
    }

    /**
     * 发温度补偿
     *
     * @param temp -100~100
     */
    public byte[] tempAddCmd(int temp) {
        // The null result makes UsbHelper.send write nothing.
        if (temp % 5 != 0) {
            Log.w(TAG, "data error");
            return null;
        }
        String head = "A5";
        String cmd = "CC";
        // With temp -10, data is 90 (5a) and the checksum is (165 + 204 + 90) % 256 = 203 (cb),
        // giving A5 CC 5a cb.
        int data = (100 + temp) % 256;
        // 每个字节固定两位十六进制
        String dataHex = String.format("%02x", data);
        int sum = (Integer.valueOf(head, 16) + Integer.valueOf(cmd, 16) + data) % 256;
        String sumHex = String.format("%02x", sum);
        return SeriaPortUtils.hexStringToBytes(head + cmd + dataHex + sumHex);
    }
}
