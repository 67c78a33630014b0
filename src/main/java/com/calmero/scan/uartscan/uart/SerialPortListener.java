/*
 * Callbacks a serial runnable uses to report the open result and received bytes.
 */
package com.calmero.scan.uartscan.uart;

public interface SerialPortListener {
    void onInit(int code);

    void onRead(byte[] data);
}
