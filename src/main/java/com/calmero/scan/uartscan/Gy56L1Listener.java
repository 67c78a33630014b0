package com.calmero.scan.uartscan;

/**
 * Receives open results and decoded range frames; onRead only fires for distances strictly inside
 * the current mode's range.
 */
public abstract class Gy56L1Listener {
    /**
     * 串口初始化回调
     *
     * @param errocode 错误码
     *                 {@link ErrorCode#FAILED}
     *                 {@link ErrorCode#SUCCESS}
     */
    public void onOpen(int errocode) {
    }


    /**
     * @param status 范围状态
     * @param mmdata 距离 单位：毫米（mm）
     * @param mstime 毫秒 输出数据间隔时间 单位ms 例如：55
     *               {@link com.calmero.scan.uartscan.Gy56L1Thread.GY56L1Time#getTime()}
     * @param mode   测距模式
     *               {@link com.calmero.scan.uartscan.Gy56L1Thread.GY56L1Mode#getStart()} 有效区间下限
     *               {@link com.calmero.scan.uartscan.Gy56L1Thread.GY56L1Mode#getEnd()} 有效区间上限
     */
    public abstract void onRead(Gy56L1Thread.GY56L1RangeStatus status,
                                int mmdata,
                                int mstime,
                                Gy56L1Thread.GY56L1Mode mode);
}
