// Stand-in for the 9614 IR thermometer on USB (a device, not rebuilt): keeps sending 10-byte frames
// 5A 5A 45 04, its object and ambient readings in hundredths (big-endian), a byte sum, then 14.
package standin;

public class Temp9614Sensor extends UsbSensor {
    /** Readings in hundredths of a degree. */
    public volatile int object = 3650;
    public volatile int ambient = 2480;

    /** A CP2102 adapter (10C4:EA60), permission as given. */
    public Temp9614Sensor(boolean permitted) {
        super(0x10C4, 0xEA60, permitted);
    }

    @Override
    protected void onReceive(byte[] data) {
        // Commands change nothing the stand-in reports.
    }

    /** One frame every 100 ms at most. */
    @Override
    protected byte[] nextReply(int timeoutMillis) throws InterruptedException {
        Thread.sleep(Math.min(timeoutMillis, 100));
        byte[] frame = {0x5A, 0x5A, 0x45, 0x04, (byte) (object >> 8), (byte) object,
                (byte) (ambient >> 8), (byte) ambient, 0, 0x14};
        for (int i = 0; i < 8; i++) {
            frame[8] += frame[i];
        }
        return frame;
    }
}
