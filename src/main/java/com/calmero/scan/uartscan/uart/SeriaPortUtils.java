package com.calmero.scan.uartscan.uart;

import java.util.Arrays;

/**
 * Byte and hex helpers for the serial runnables and the frame parsers.
 */
public class SeriaPortUtils {

    /**
     * Upper-case hex of the first size bytes without separators, e.g. {0x5A, 0x0D} gives "5A0D".
     */
    public static String bytesToHexString(byte[] src, int size) {
        StringBuilder builder = new StringBuilder();
        // A size beyond src.length throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < size; i++) {
            // The mask keeps each byte at two digits: (byte) 0xA5 prints as A5.
            builder.append(String.format("%02X", src[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * Reads two hex characters of either case per byte; null input gives null.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        // An odd length drops the last character, an empty string gives an empty array, and a
        // non-hex pair throws NumberFormatException.
        byte[] result = new byte[hex.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return result;
    }

    /**
     * The first size bytes of buffer.
     */
    public static byte[] getUseBytes(byte[] buffer, int size) {
        // A size above buffer.length pads with zeros.
        return Arrays.copyOf(buffer, size);
    }

    /**
     * first followed by the first size bytes of second.
     */
    public static byte[] addBytes(byte[] first, byte[] second, int size) {
        byte[] result = Arrays.copyOf(first, first.length + size);
        // Throws when size exceeds second.length.
        System.arraycopy(second, 0, result, first.length, size);
        return result;
    }
}
