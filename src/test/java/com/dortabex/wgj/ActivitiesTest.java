/*
 * Opens every Activity listed in the app's manifest whose name starts with com.dortabex and checks
 * that none is destroyed right after setup. The boss shop and uInfo are cached first, and one
 * Intent carries every extra any screen reads, so each Activity finds the data it expects.
 */
package com.dortabex.wgj;

import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.dortabex.Stubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every Activity of the app's manifest opens, given the extras its callers give it. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {
    @Test
    @SuppressWarnings("unchecked")
    public void everyActivityOpens() throws Exception {
        Stubs.start();
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Both cached values are needed before any screen opens, since screens read the current
        // shop and user from these preferences.
        app.getSharedPreferences("com.dortabex.wgj.shop", 0).edit()
                .putString("uInfo", "{\"unionid\":\"uBoss0001\"}")
                .putString("shops", "[{\"sid\":1,\"uid\":1,\"role\":1,\"shopname\":\"丽人美发沙龙\",\"coordinate\":\"31.2,121.4\"}]").commit();
        String member = "{\"uid\":11,\"real_name\":\"陈静\"}";
        ActivityInfo[] activities = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo info : activities) {
            if (!info.name.startsWith("com.dortabex")) continue; // the app's own, not the stand-ins
            // Unused extras are ignored by screens that do not read them, so one shared set serves
            // every Activity.
            Intent i = new Intent().setClassName(app, info.name)
                    .putExtra("url", "app://boss/member.html").putExtra("sellType", "项目").putExtra("sid", 1)
                    .putExtra("bill", "{\"shop\":{\"sid\":1}}").putExtra("cards", "[]").putExtra("user", member)
                    .putExtra("data", "{\"shopname\":\"丽人\",\"header\":[],\"body\":[],\"savers\":[],\"footer\":[]}")
                    .putExtra("current", "a.png").putExtra("urls", new String[]{"a.png"}).putExtra("desc", "扫一扫")
                    .putExtra("latitude", 31.2).putExtra("longitude", 121.4).putExtra("name", "店").putExtra("address", "路");
            // The manifest gives only class names; the cast is unchecked because the loaded class
            // is assumed to be an Activity.
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(info.name);
            // The Activity's name is the failure message, so a failing screen is named in the
            // report.
            assertFalse(info.name, Robolectric.buildActivity(c, i).setup().get().isDestroyed());
        }
    }
}
