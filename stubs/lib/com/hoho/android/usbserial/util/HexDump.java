// Replacement of usb-serial-for-android's HexDump (not served by Maven Central): the called member.
package com.hoho.android.usbserial.util;

public class HexDump {
    /**
     * Four upper-case hex digits, e.g. 0x067B gives "067B".
     */
    public static String toHexString(short s) {
        return String.format("%04X", s & 0xFFFF);
    }
}
