package com.dortabex.wgj.support.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.amap.api.location.AMapLocationClient;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.MapView;
import com.bumptech.glide.request.Request;
import com.dortabex.wgj.R;

import java.util.Collections;
import java.util.Locale;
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

    // getLocation: map locating, confirm button on the first fix, camera moved there, confirm answers the fix as result extras.
    @Test
    public void getLocationAnswersFirstFix() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Address place = new Address(Locale.CHINA);
        place.setAdminArea("广东省");
        place.setLocality("深圳市");
        place.setSubLocality("南山区");
        place.setAddressLine(0, "科技园1号");
        shadowOf(AMapLocationClient.getGeocoder(app)).setFromLocation(Collections.singletonList(place));
        Activity a = Robolectric.buildActivity(GetLocationActivity.class, new Intent(app, GetLocationActivity.class)).setup().get();
        AMap map = ((MapView) a.findViewById(R.id.mapview)).getMap();
        View confirm = a.findViewById(R.id.get_location_button);
        assertEquals(View.INVISIBLE, confirm.getVisibility());
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.54);
        fix.setLongitude(113.95);
        fix.setSpeed(1.5f);
        fix.setAccuracy(20f);
        shadowOf(lm).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, confirm.getVisibility());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(22.54, map.getCameraPosition().target.latitude, 1e-9);
        confirm.performClick();
        Intent r = shadowOf(a).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("22.54 113.95 1.5 20.0 广东省 深圳市 南山区 科技园1号", r.getDoubleExtra("latitude", 0) + " "
                + r.getDoubleExtra("longitude", 0) + " " + r.getFloatExtra("speed", 0) + " " + r.getFloatExtra("accuracy", 0) + " "
                + r.getStringExtra("province") + " " + r.getStringExtra("city") + " " + r.getStringExtra("district") + " " + r.getStringExtra("addr"));
        assertTrue(a.isFinishing());
    }

    // openLocation with WxJsSDK's extras: name, address, a marker at the point and the camera moved there.
    @Test
    public void openLocationShowsPlace() {
        Intent i = new Intent(app, OpenLocationActivity.class).putExtra("latitude", 22.54).putExtra("longitude", 113.95)
                .putExtra("name", "美美店").putExtra("address", "科技园1号").putExtra("scale", 18);
        Activity a = Robolectric.buildActivity(OpenLocationActivity.class, i).setup().get();
        assertEquals("美美店", ((TextView) a.findViewById(R.id.map_show_title)).getText().toString());
        assertEquals("科技园1号", ((TextView) a.findViewById(R.id.map_show_addr)).getText().toString());
        AMap map = ((MapView) a.findViewById(R.id.openmapview)).getMap();
        assertEquals(113.95, map.getMapScreenMarkers().get(0).getPosition().longitude, 1e-9);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(22.54, map.getCameraPosition().target.latitude, 1e-9);
    }

    // previewImage: every URL loaded by Glide, starts at `current`, titled i/n, paging retitles.
    @Test
    public void previewPagesThroughUrls() {
        String[] urls = {"http://127.0.0.1:1/a.jpg", "http://127.0.0.1:1/b.jpg", "http://127.0.0.1:1/c.jpg"};
        Intent i = new Intent(app, PreviewImageActivity.class).putExtra("current", urls[1]).putExtra("urls", urls);
        Activity a = Robolectric.buildActivity(PreviewImageActivity.class, i).setup().get();
        TextView title = a.findViewById(R.id.bar_page_title_text);
        ViewPager pager = a.findViewById(R.id.previewImage);
        assertEquals("2/3", title.getText().toString());
        assertEquals(1, pager.getCurrentItem());
        for (int k = 0; k < 3; k++) assertTrue(pager.getChildAt(k).getTag() instanceof Request);
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("3/3", title.getText().toString());
    }
}
