// Stand-in for the Android support library's Fragment (not served by any registry here):
// a piece of an activity that a FragmentManager attaches, starts, stops and destroys,
// with just the members this app and Glide 3.7.0 use.
package android.support.v4.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Fragment {
    FragmentActivity mActivity;
    Fragment mParentFragment;
    String mTag;
    View mView;
    private Bundle mArguments;
    private FragmentManager mChildFragmentManager;
    private boolean mStarted;

    public Fragment() {
    }

    public void setArguments(Bundle args) {
        mArguments = args;
    }

    public final Bundle getArguments() {
        return mArguments;
    }

    /** The activity this fragment is attached to, or null when it is not attached. */
    public final FragmentActivity getActivity() {
        return mActivity;
    }

    /** The fragment whose child manager holds this one, or null when it was added to an activity. */
    public final Fragment getParentFragment() {
        return mParentFragment;
    }

    /** A manager for fragments nested in this one; they follow this fragment's lifecycle. */
    public final FragmentManager getChildFragmentManager() {
        if (mChildFragmentManager == null) {
            if (mActivity == null) {
                throw new IllegalStateException("Fragment " + this + " is not attached to an activity");
            }
            mChildFragmentManager = new FragmentManager(mActivity, this);
            if (mStarted) {
                mChildFragmentManager.dispatchStart();
            }
        }
        return mChildFragmentManager;
    }

    public LayoutInflater getLayoutInflater(Bundle savedInstanceState) {
        if (mActivity == null) {
            throw new IllegalStateException("Fragment " + this + " is not attached to an activity");
        }
        return mActivity.getLayoutInflater();
    }

    public void onAttach(Activity activity) {
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
    }

    public void onLowMemory() {
    }

    // ---- driven by FragmentManager ----

    void performCreateView(ViewGroup container) {
        mView = onCreateView(getLayoutInflater(null), container, null);
        if (mView != null && mView.getParent() == null) {
            container.addView(mView);
        }
    }

    void performStart() {
        if (!mStarted) {
            mStarted = true;
            onStart();
            if (mChildFragmentManager != null) {
                mChildFragmentManager.dispatchStart();
            }
        }
    }

    void performStop() {
        if (mStarted) {
            if (mChildFragmentManager != null) {
                mChildFragmentManager.dispatchStop();
            }
            onStop();
            mStarted = false;
        }
    }

    void performLowMemory() {
        onLowMemory();
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchLowMemory();
        }
    }

    void performDestroy() {
        performStop();
        if (mChildFragmentManager != null) {
            mChildFragmentManager.dispatchDestroy();
        }
        onDestroy();
        onDetach();
        mActivity = null;
    }
}
