// Replacement of the support library's AppCompatActivity (not served by Maven Central): a plain Activity.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
