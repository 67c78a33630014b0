// Stand-in for the USB temperature sensor (a device, not rebuilt): takes '@' frames (length, command, payload,
// XOR, '\r') and answers each with status byte then, for the three readings, the value in hundredths,
// little-endian.
package standin;

public class Ch340TempSensor extends UsbSensor {
    /** Readings in hundredths of a degree: head (0x01), ambient (0x02), normal (0x03). */
    public volatile int head = 3650;
    public volatile int ambient = 2480;
    public volatile int normal = 3310;
    /** Status byte of every reply; non-zero means the reading failed. */
    public volatile byte status = 0;

    /** The CH340 chip (1A86:7523), permission granted. */
    public Ch340TempSensor() {
        this(0x1A86, 0x7523, true);
    }

    public Ch340TempSensor(int vendorId, int productId, boolean permitted) {
        super(vendorId, productId, permitted);
    }

    @Override
    protected void onReceive(byte[] data) {
        int i = 0;
        while (i + 5 <= data.length && data[i] == '@') {
            int len = data[i + 1];
            int end = i + 2 + len;
            if (len < 1 || end + 1 >= data.length || data[end + 1] != '\r' || xor(data, i, end) != data[end]) {
                return;
            }
            byte cmd = data[i + 2];
            if (cmd >= 0x01 && cmd <= 0x03) {
                int value = cmd == 0x01 ? head : cmd == 0x02 ? ambient : normal;
                replies.add(frame(cmd, status, (byte) value, (byte) (value >> 8)));
            } else if (cmd == 0x04 || cmd == 0x05) {
                replies.add(frame(cmd, status));
            }
            i = end + 2;
        }
    }

    private static byte[] frame(byte cmd, byte... payload) {
        byte[] frame = new byte[payload.length + 5];
        frame[0] = '@';
        frame[1] = (byte) (payload.length + 1);
        frame[2] = cmd;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        frame[frame.length - 2] = xor(frame, 0, frame.length - 2);
        frame[frame.length - 1] = '\r';
        return frame;
    }

    private static byte xor(byte[] data, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++) {
            sum ^= data[i];
        }
        return sum;
    }
}
