// Stand-in for the Android support library's FragmentTransaction (not served by any registry here):
// collects fragment additions and carries them out, at once, on commit.
package android.support.v4.app;

import java.util.ArrayList;
import java.util.List;

public class FragmentTransaction {
    private final FragmentManager mManager;
    private final List<Fragment> mFragments = new ArrayList<>();
    private final List<String> mTags = new ArrayList<>();
    private boolean mCommitted;

    FragmentTransaction(FragmentManager manager) {
        mManager = manager;
    }

    /** Adds a fragment without a view, found later by its tag. */
    public FragmentTransaction add(Fragment fragment, String tag) {
        mFragments.add(fragment);
        mTags.add(tag);
        return this;
    }

    /** Performs the additions now; returns -1 (there is no back stack). */
    public int commitAllowingStateLoss() {
        if (mCommitted) {
            throw new IllegalStateException("commit already called");
        }
        mCommitted = true;
        for (int i = 0; i < mFragments.size(); i++) {
            mManager.add(mFragments.get(i), mTags.get(i), null);
        }
        return -1;
    }
}
