package com.zalrovio.libusbserial;

/**
 * 获得体温结果回调
 */

public interface Temp9614Listener {
    /**
     * @param result0 测量温度
     * @param result1 环境温度
     */
    void onResult(double result0, double result1);
}
