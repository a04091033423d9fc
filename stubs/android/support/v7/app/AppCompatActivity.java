// Stand-in for the Android support library's AppCompatActivity (not served by any registry here):
// the app only needs it to be a FragmentActivity.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {
}
