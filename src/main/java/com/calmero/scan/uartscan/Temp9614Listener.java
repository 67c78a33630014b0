/*
 * Temperature callback: onOpen defaults to nothing, and onRead must be implemented.
 */
package com.calmero.scan.uartscan;

public abstract class Temp9614Listener {

    public void onOpen(int errcode) {
    }

    /**
     * 读到的红外温度，常温槽
     */
    public abstract void onRead(double iot, double pv);
}
