// Stand-in for the Android support library's PagerAdapter (not served by any registry here):
// supplies the pages of a ViewPager.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    public abstract int getCount();

    /** Whether the view is the one that shows the page object returned by instantiateItem. */
    public abstract boolean isViewFromObject(View view, Object object);

    /** Creates the page at this position, adds its view to the container and returns the page object. */
    public Object instantiateItem(ViewGroup container, int position) {
        throw new UnsupportedOperationException("instantiateItem(ViewGroup, int) was not overridden");
    }

    /** Removes the page at this position from the container. */
    public void destroyItem(ViewGroup container, int position, Object object) {
        throw new UnsupportedOperationException("destroyItem(ViewGroup, int, Object) was not overridden");
    }
}
