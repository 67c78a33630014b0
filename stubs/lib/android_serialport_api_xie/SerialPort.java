// Replacement of the serial port library (not served by Maven Central): opens the device file and sets the
// line raw at the given speed with stty; reads wait at most 100 ms, so closing the port ends a reader.
package android_serialport_api_xie;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /**
     * @param flags extra open flags of the original; files here are always opened for reading and writing
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        mFileInputStream = new FileInputStream(device);
        mFileOutputStream = new FileOutputStream(device);
        try {
            Process stty = new ProcessBuilder("stty", "-F", device.getPath(), String.valueOf(baudrate),
                    "raw", "-echo", "min", "0", "time", "1").redirectErrorStream(true).start();
            if (stty.waitFor() != 0) {
                throw new IOException("stty failed on " + device);
            }
        } catch (IOException | InterruptedException e) {
            close();
            throw new IOException("cannot set up " + device, e);
        }
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() {
        try {
            mFileInputStream.close();
            mFileOutputStream.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}
