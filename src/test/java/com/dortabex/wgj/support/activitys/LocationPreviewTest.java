/*
 * Checks the two map and image screens opened from the web bridge. OpenLocationActivity shows the
 * given name and address, puts a marker at the point at once, and moves the camera there only
 * after a delayed step. PreviewImageActivity pages through the given URLs, starting at the index
 * of "current", with an i/n title that follows the pager.
 */
package com.dortabex.wgj.support.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.bumptech.glide.request.Request;
import com.dortabex.wgj.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationPreviewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    // openLocation with WxJsSDK's extras: name, address, a marker at the point and the camera moved there;
    // closed before the move, the map is released and stays put.
    @Test
    public void openLocationShowsPlace() {
        // Latitude and longitude travel as doubles and scale as an int.
        Intent i = new Intent(app, OpenLocationActivity.class).putExtra("latitude", 22.54).putExtra("longitude", 113.95)
                .putExtra("name", "美美店").putExtra("address", "科技园1号").putExtra("scale", 18);
        Activity a = Robolectric.buildActivity(OpenLocationActivity.class, i).setup().get();
        assertEquals("美美店", ((TextView) a.findViewById(R.id.map_show_title)).getText().toString());
        assertEquals("科技园1号", ((TextView) a.findViewById(R.id.map_show_addr)).getText().toString());
        AMap map = ((MapView) a.findViewById(R.id.openmapview)).getMap();
        // The marker is placed during setup, but the camera reaches the point only after the
        // looper idles.
        assertEquals(113.95, map.getMapScreenMarkers().get(0).getPosition().longitude, 1e-9);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(22.54, map.getCameraPosition().target.latitude, 1e-9);
        // This activity is built, set up and destroyed at once. After idling, its camera latitude
        // is 39.90923 rather than 22.54, so the delayed move did not run.
        map = ((MapView) Robolectric.buildActivity(OpenLocationActivity.class, i).setup().destroy().get().findViewById(R.id.openmapview)).getMap();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(39.90923, map.getCameraPosition().target.latitude, 1e-9);
    }

    // previewImage: every URL loaded by Glide, starts at `current`, titled i/n, paging retitles.
    @Test
    public void previewPagesThroughUrls() {
        String[] urls = {"http://127.0.0.1:1/a.jpg", "http://127.0.0.1:1/b.jpg", "http://127.0.0.1:1/c.jpg"};
        // current equals the second URL, so the start index is 1 and the title is 2/3, the index
        // plus 1 over the count.
        Intent i = new Intent(app, PreviewImageActivity.class).putExtra("current", urls[1]).putExtra("urls", urls);
        Activity a = Robolectric.buildActivity(PreviewImageActivity.class, i).setup().get();
        TextView title = a.findViewById(R.id.bar_page_title_text);
        ViewPager pager = a.findViewById(R.id.previewImage);
        assertEquals("2/3", title.getText().toString());
        assertEquals(1, pager.getCurrentItem());
        // Each page's tag holds a Glide Request, showing that a load was started for all three
        // pages, not only the visible one.
        for (int k = 0; k < 3; k++) assertTrue(pager.getChildAt(k).getTag() instanceof Request);
        // Paging to index 2 retitles the screen to 3/3 once the looper runs.
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("3/3", title.getText().toString());
    }
}
