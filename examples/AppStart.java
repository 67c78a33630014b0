// The app's start: MainActivity under Robolectric (its host here) with the stand-in CH340 sensor attached.
// It runs for a few seconds, the poll loops going, and prints what the screen shows.
// Run: mvn -q test -Dtest=AppStart

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.valrovo.tempareture.MainActivity;
import com.valrovo.tempareture.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Ch340TempSensor;
import standin.UsbSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbSensor.Connection.class)
public class AppStart {
    @Test
    public void start() throws InterruptedException {
        new Ch340TempSensor();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // 60 rounds of 50 ms looper time plus a 50 ms real sleep give about 3 s on the main
        // looper. The real sleep lets the read thread run meanwhile.
        for (int i = 0; i < 60; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        System.out.println("temp_tv:        " + ((TextView) activity.findViewById(R.id.temp_tv)).getText());
        System.out.println("envirm_temp_tv: " + ((TextView) activity.findViewById(R.id.envirm_temp_tv)).getText());
        System.out.println("last toast:     " + ShadowToast.getTextOfLatestToast());
        controller.destroy();
    }
}
