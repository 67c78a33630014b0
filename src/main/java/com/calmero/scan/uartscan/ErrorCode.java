/*
 * Result codes that the onOpen callbacks are documented to receive.
 */
package com.calmero.scan.uartscan;

public class ErrorCode {
    public static final int SUCCESS = 200;
    public static final int FAILED = -9999;
}
