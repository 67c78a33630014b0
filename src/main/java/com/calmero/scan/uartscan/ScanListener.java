package com.calmero.scan.uartscan;

/**
 * Receives open results and scanned text.
 */
public abstract class ScanListener {

    /**
     * 串口初始化回调
     *
     * @param errcode 错误码
     *                {@link ErrorCode#FAILED}
     *                {@link ErrorCode#SUCCESS}
     */
    public void onOpen(int errcode) {
    }

    /**
     * Receives the raw bytes of one read decoded with the platform default charset.
     */
    public abstract void onRead(String data);
}
