/*
 * Default serial device paths and baud rates, kept as mutable statics that ScanThread,
 * Gy56L1Thread and KeyBoardThread copy into their own fields when each instance is created;
 * KEYBOARD and TEMP both default to /dev/ttyS4.
 */
package com.calmero.scan.uartscan;

public class Config {
    public enum PORT {
        PORT0("/dev/ttyACM0"),
        PORT1("/dev/ttyACM1"),
        PORT2("/dev/ttyACM2"),
        PORT3("/dev/ttyACM3"),
        PORT4("/dev/ttyS4");

        private String port;

        PORT(String port) {
            this.port = port;
        }

        public String getPort() {
            return port;
        }
    }

    //默认串口
    public static String SCAN_UART_PORT = PORT.PORT1.getPort();
    public static int SCAN_BAUBRATE = 9600;

    public static String GY56L1_UART_PORT = PORT.PORT2.getPort();
    public static int GY56L1_BAUBRATE = 9600;

    public static String KEYBOARD_UART_PORT = PORT.PORT4.getPort();
    public static int KEYBOARD_BAUBRATE = 19200;

    public static String TEMP_UART_PORT = PORT.PORT4.getPort();
    public static int TEMP_BAUBRATE = 9600;


}
