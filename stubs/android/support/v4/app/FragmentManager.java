// Stand-in for the Android support library's FragmentManager (not served by any registry here):
// keeps the fragments added to an activity (or to a parent fragment), attaches them and
// brings them along the host's start/stop/destroy lifecycle.
package android.support.v4.app;

import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FragmentManager {
    private final FragmentActivity mActivity;
    private final Fragment mParent;
    private final List<Fragment> mAdded = new ArrayList<>();
    private boolean mStarted;
    private boolean mDestroyed;

    FragmentManager(FragmentActivity activity, Fragment parent) {
        mActivity = activity;
        mParent = parent;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(this);
    }

    /** The most recently added fragment with this tag, or null. */
    public Fragment findFragmentByTag(String tag) {
        if (tag != null) {
            for (int i = mAdded.size() - 1; i >= 0; i--) {
                Fragment f = mAdded.get(i);
                if (tag.equals(f.mTag)) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Attaches the fragment; with a container, its view is created into it; then it catches up with the host. */
    void add(Fragment fragment, String tag, ViewGroup container) {
        if (mDestroyed) {
            throw new IllegalStateException("Activity has been destroyed");
        }
        if (mAdded.contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        fragment.mTag = tag;
        fragment.mActivity = mActivity;
        fragment.mParentFragment = mParent;
        mAdded.add(fragment);
        fragment.onAttach(mActivity);
        if (container != null) {
            fragment.performCreateView(container);
        }
        if (mStarted) {
            fragment.performStart();
        }
    }

    void dispatchStart() {
        mStarted = true;
        for (Fragment f : new ArrayList<>(mAdded)) {
            f.performStart();
        }
    }

    void dispatchStop() {
        mStarted = false;
        for (Fragment f : new ArrayList<>(mAdded)) {
            f.performStop();
        }
    }

    void dispatchLowMemory() {
        for (Fragment f : new ArrayList<>(mAdded)) {
            f.performLowMemory();
        }
    }

    void dispatchDestroy() {
        mStarted = false;
        mDestroyed = true;
        List<Fragment> all = new ArrayList<>(mAdded);
        mAdded.clear();
        for (Fragment f : all) {
            f.performDestroy();
        }
    }
}
