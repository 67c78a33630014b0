// Stand-in for a serial device's line (a device, not rebuilt): a pseudo-terminal pair made by socat. The code
// under test opens `path` as its serial port; the device's side sends and receives on the other end.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class SerialLine implements Closeable {
    /** The end the code under test opens. */
    public final String path;
    private final File dir;
    private final Process socat;
    private final FileInputStream deviceIn;
    private final FileOutputStream deviceOut;

    public SerialLine() throws IOException, InterruptedException {
        dir = Files.createTempDirectory("serial-line").toFile();
        path = dir + "/port";
        File device = new File(dir, "device");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + path, "pty,raw,echo=0,link=" + device)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 250 && !(new File(path).exists() && device.exists()); i++) {
            Thread.sleep(20);
        }
        deviceIn = new FileInputStream(device);
        deviceOut = new FileOutputStream(device);
    }

    /** The device sends these bytes. */
    public void send(byte... data) throws IOException {
        deviceOut.write(data);
        deviceOut.flush();
    }

    /** What the device received, waiting up to the given time for count bytes. */
    public byte[] receive(int count, long millis) throws IOException, InterruptedException {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + millis;
        while (got.size() < count && System.currentTimeMillis() < end) {
            if (deviceIn.available() > 0) {
                byte[] buffer = new byte[count - got.size()];
                got.write(buffer, 0, deviceIn.read(buffer));
            } else {
                Thread.sleep(10);
            }
        }
        return got.toByteArray();
    }

    @Override
    public void close() throws IOException {
        deviceIn.close();
        deviceOut.close();
        socat.destroy();
        try {
            socat.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        for (File f : dir.listFiles()) {
            f.delete();
        }
        dir.delete();
    }
}
