// Stand-in for the Android support library's FragmentPagerAdapter (not served by any registry here):
// a PagerAdapter whose pages are fragments: each is made once by getItem, added to the
// FragmentManager (so it is attached to the activity) and its view put in the pager.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    /** The fragment for a page; called once per page. */
    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String tag = "android:switcher:" + container.getId() + ":" + position;
        Fragment fragment = mFragmentManager.findFragmentByTag(tag);
        if (fragment == null) {
            fragment = getItem(position);
            mFragmentManager.add(fragment, tag, container);
        } else if (fragment.mView != null && fragment.mView.getParent() == null) {
            container.addView(fragment.mView);   // page comes back after destroyItem
        }
        return fragment;
    }

    /** Takes the page's view out of the pager; the fragment stays added and is reused. */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = ((Fragment) object).mView;
        if (view != null && view.getParent() == container) {
            container.removeView(view);
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).mView == view;
    }
}
