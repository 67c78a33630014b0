/*
 * Decodes one 20-character hex frame into a measured and an ambient temperature, each a 16-bit
 * big-endian value in hundredths of a degree; a frame failing the length, 5A5A header or 14
 * trailer check gives two zeros.
 */
package com.zalrovio.libusbserial;

import android.util.Log;

/**
 * 解析数据
 */

public class AnalysisTemp9614 {
    private static final String TAG = "Analysis";

    /**
     * 解析出温度
     *
     * @param cmd 传入完整的一条指令
     * @return double[] [0]测量温度 [1]环境温度
     */
    public static double[] getTemp(String cmd) {
        double[] result = new double[2];
        if (isUseful(cmd)) {
            String temp89 = cmd.substring(8, 10);
            String temp1011 = cmd.substring(10, 12);
            String temp1213 = cmd.substring(12, 14);
            String temp1415 = cmd.substring(14, 16);
            // Characters 8 to 11, for example 0E74, read as hex 3700 and become 37.00; characters
            // 12 to 15 give the ambient value the same way.
            double measured = Integer.parseInt(temp89 + temp1011, 16) / 100.0;
            double ambient = Integer.parseInt(temp1213 + temp1415, 16) / 100.0;
            Log.i(TAG, temp89 + " " + temp1011 + " " + temp1213 + " " + temp1415 + " " + measured + " "
                    + ambient);
            result[0] = measured;
            result[1] = ambient;
        }
        // Callers cannot tell a rejected frame from a real reading of zero.
        return result;
    }

    /**
     * 检查传入的十六进制字符串是否符合要求
     */
    private static boolean isUseful(String cmd) {
        if (cmd.length() != 20 || !cmd.startsWith("5A5A") || !cmd.endsWith("14")) {
            return false;
        }
        return true;
    }
}
