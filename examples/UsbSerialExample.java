// Example of the libusbserial library: UsbHelper opens the stand-in 9614 thermometer, the bytes it reads go as
// hex into Temp9614AnalysisExecuter, and the temperatures that it reports are printed.
// Run: mvn -q test -Dtest=UsbSerialExample

import android.content.Context;

import com.calmero.scan.uartscan.uart.SeriaPortUtils;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;
import com.zalrovio.libusbserial.Temp9614AnalysisExecuter;
import com.zalrovio.libusbserial.UsbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Temp9614Sensor;
import standin.UsbSensor;

/**
 * Attaches the thermometer with permission granted, so it is the only USB device found and opening
 * it needs no permission request.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSensor.Connection.class)
public class UsbSerialExample {
    @Test
    public void readTemperatures() throws InterruptedException {
        Temp9614Sensor thermometer = new Temp9614Sensor(true);
        // Readings are in hundredths, so 3712 and 2395 should come back as 37.12 and 23.95.
        thermometer.object = 3712;
        thermometer.ambient = 2395;
        // offer() drops reports once the 100 slots fill instead of blocking the read callback,
        // since frames keep coming about every 100 ms and only the first report is taken.
        BlockingQueue<String> reported = new ArrayBlockingQueue<>(100);
        Temp9614AnalysisExecuter executer = new Temp9614AnalysisExecuter();
        executer.setListener((measured, ambient) -> reported.offer("measured " + measured + ", ambient " + ambient));

        Context context = RuntimeEnvironment.getApplication();
        UsbHelper helper = new UsbHelper(context);
        UsbSerialPort port = helper.getUsbDevices().get(0);
        // A rate of 0 leaves the choice to UsbHelper; UsbHelperTest sees 9600 in that case.
        helper.open(port, 0, new SerialInputOutputManager.Listener() {
            @Override
            public void onNewData(byte[] data) {
                // The executer parses hex text, so each read becomes upper-case hex first; a frame
                // split over two reads is joined by the executer.
                executer.analysisData(SeriaPortUtils.bytesToHexString(data, data.length));
            }

            @Override
            public void onRunError(Exception e) {
                System.out.println("read failed: " + e);
            }
        });
        // Prints null if no report arrives within 3 seconds.
        System.out.println(reported.poll(3, TimeUnit.SECONDS));
        helper.close(port);
    }
}
