// Stand-in for a USB sensor (a device, not rebuilt): attached to Robolectric's ShadowUsbManager with one bulk
// IN and one bulk OUT endpoint; its Connection shadow hands OUT transfers to the sensor and answers IN
// transfers from the sensor's replies. Give Connection in @Config(shadows = ...).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class UsbSensor {
    private static final Map<String, UsbSensor> ATTACHED = new ConcurrentHashMap<>();

    public final UsbDevice device;
    /** Every OUT transfer the host made, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();
    /** Rate of the last CDC line setting, 0 before any. */
    public volatile int baudRate;
    public volatile boolean closed;
    protected final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    /** Turns the USB-host feature on and attaches the device, with or without the user's permission. */
    protected UsbSensor(int vendorId, int productId, boolean permitted) {
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "data", UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
        intf.setEndpoints(new UsbEndpoint[]{in, out});
        UsbConfiguration cfg = new UsbConfiguration(1, "cfg", 0x80, 50);
        cfg.setInterfaces(new UsbInterface[]{intf});
        String name = String.format("/dev/bus/usb/001/%03d", ATTACHED.size() + 2);
        device = new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
                "maker", getClass().getSimpleName(), "1.0", new UsbConfiguration[]{cfg}, "SN1",
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, permitted);
        ATTACHED.put(name, this);
    }

    /** What the device does with bytes the host sent. */
    protected abstract void onReceive(byte[] data);

    /** The next bytes the device sends, or null when it has none within the timeout. */
    protected byte[] nextReply(int timeoutMillis) throws InterruptedException {
        return replies.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        @RealObject
        private UsbDeviceConnection real;

        private UsbSensor sensor() {
            UsbDevice device = ReflectionHelpers.getField(real, "mDevice");
            return ATTACHED.get(device.getDeviceName());
        }

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            return bulkTransfer(endpoint, buffer, 0, length, timeout);
        }

        @Override
        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
            UsbSensor sensor = sensor();
            if (sensor.closed) return -1;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                byte[] data = Arrays.copyOfRange(buffer, offset, offset + length);
                sensor.received.add(data);
                sensor.onReceive(data);
                return length;
            }
            try {
                byte[] reply = sensor.nextReply(timeout);
                if (reply == null) return 0;
                int n = Math.min(reply.length, length);
                System.arraycopy(reply, 0, buffer, offset, n);
                return n;
            } catch (InterruptedException e) {
                return -1;
            }
        }

        @Override
        @Implementation
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                      int length, int timeout) {
            // Every control request succeeds with length here, and only request 0x20 has an
            // effect, storing a 24-bit rate. On Android the request goes to the device and can
            // fail with a negative result.
            if (request == 0x20 && buffer != null) {
                sensor().baudRate = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8 | (buffer[2] & 0xFF) << 16;
            }
            return length;
        }

        @Implementation
        protected void close() {
            // Only marks the sensor closed, after which its transfers return -1; on Android close
            // releases the device connection.
            sensor().closed = true;
        }

        @Resetter
        public static void reset() {
            ATTACHED.clear();
        }
    }
}
