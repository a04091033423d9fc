// Stand-in for the Android support library's FragmentActivity (not served by any registry here):
// an Activity with a support FragmentManager whose fragments follow the activity's
// start/stop/destroy/low-memory callbacks.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
    private final FragmentManager mFragments = new FragmentManager(this, null);

    public FragmentManager getSupportFragmentManager() {
        return mFragments;
    }

    @Override
    protected void onStart() {
        super.onStart();
        mFragments.dispatchStart();
    }

    @Override
    protected void onStop() {
        mFragments.dispatchStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        mFragments.dispatchDestroy();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mFragments.dispatchLowMemory();
    }
}
