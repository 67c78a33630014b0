// Example of the uartscan library: ScanThread opens the stand-in scanner's serial line, the scanner sends a
// code after the 500 ms warm-up, and the listener's text is printed.
// Run: mvn -q test -Dtest=ScanExample

import com.calmero.scan.uartscan.ScanListener;
import com.calmero.scan.uartscan.ScanThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.SerialLine;

@RunWith(RobolectricTestRunner.class)
public class ScanExample {
    @Test
    public void scan() throws Exception {
        ScanThread scan = ScanThread.ScanThreadEnum.INSTNACE.getInstance();
        // A fixed wait for the singleton thread to start taking posts; SerialThreadsTest polls for
        // this instead.
        Thread.sleep(100);
        // Capacity 1: offer drops every read after the first.
        BlockingQueue<String> scanned = new ArrayBlockingQueue<>(1);
        try (SerialLine scanner = new SerialLine()) {
            scan.open(scanner.path, new ScanListener() {
                @Override
                public void onRead(String data) {
                    scanned.offer(data);
                }
            });
            // Waits past the 500 ms warm-up; bytes sent earlier are dropped.
            Thread.sleep(700);
            scanner.send("6901234567892".getBytes());
            // Prints null when nothing arrives within 3 s.
            System.out.println("scanned: " + scanned.poll(3, TimeUnit.SECONDS));
            scan.close();
        }
    }
}
