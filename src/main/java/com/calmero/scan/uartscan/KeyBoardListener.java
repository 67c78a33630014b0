package com.calmero.scan.uartscan;

/**
 * Receives open results and single decoded key values.
 */
public abstract class KeyBoardListener {

    /**
     * 串口初始化回调
     * @param errcode 错误码
     * {@link ErrorCode#FAILED}
     * {@link ErrorCode#SUCCESS}
     */
    public  void onOpen(int errcode){

    }
    /**
     * Receives one of the K_V values, such as "5", "Y" or "ALL".
     */
    public abstract void onRead(String data);
}
