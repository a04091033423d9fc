/*
 * Covers the About screen and the version check. The first test clicks each About row and checks
 * the URL handed to the next screen. The second sets the installed versionCode to 2 and checks
 * that neither the boss nor the staff screen shows a 发现新版本 dialog. It then checks that About
 * reports either that the app is up to date or that the check could not reach the server.
 */
package com.dortabex.wgj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dortabex.Stubs;
import com.dortabex.wgj.model.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutMeTest {
    @Before
    public void start() {
        Stubs.start();
        MainActivityTest.shops(1, 0);
    }

    // About: title, back, rows and paper link open in WebActivity, the image shares the app
    @Test
    public void about() {
        AboutMeActivity a = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        assertEquals("关于美业微管家", ((TextView) a.findViewById(R.id.bar_page_title_text)).getText().toString());
        ListView list = a.findViewById(R.id.about_listView);
        String urls = "";
        // Rows 0 to 2 come from the list adapter; the fourth click is the separate paper link.
        for (int i = 0; i < 4; i++) {
            (i < 3 ? list.getAdapter().getView(i, null, list) : a.findViewById(R.id.about_paper)).performClick();
            // For article links the regex keeps only the idx=N part; URLs that do not match, such
            // as the feedback page, pass through unchanged.
            urls += shadowOf(a).getNextStartedActivity().getStringExtra("url").replaceAll("^" + Stubs.url + "s\\?__biz=MzA5NzQxNzI5MA==&mid=427788708&(idx=\\d).*", "$1") + " ";
        }
        assertEquals("idx=1 idx=3 wgj://Index/Feedback idx=4 ", urls);
        a.findViewById(R.id.imageView).performClick();
        assertEquals("[美业微管家, bluse]", shadowOf(a).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringArrayListExtra("arr").toString());
        a.findViewById(R.id.bar_page_back).performClick();
        assertTrue(a.isFinishing());
    }

    // Updater: installed version not older than the server's → boss/staff screens stay silent, About says so; no answer → About says so
    @Test
    public void noneNewer() {
        // Sets the installed versionCode to 2 so the server's answer counts as not newer.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.dortabex.wgj").versionCode = 2;
        Robolectric.buildActivity(MainActivity.class).setup();
        MainActivityTest.shops(2, 1);
        Robolectric.buildActivity(EmployeeActivity.class).setup();
        AboutMeActivity a = Robolectric.buildActivity(AboutMeActivity.class).setup().get();
        ListView list = a.findViewById(R.id.about_listView);
        list.getAdapter().getView(3, null, list).performClick();
        Stubs.until(() -> "已经是最新版本".equals(ShadowToast.getTextOfLatestToast()));
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(shadowOf(d).getTitle().toString().startsWith("发现新版本"));
        assertEquals(2, ShadowToast.shownToastCount());
        String update = Constants.APP_CHECK_UPDATE;
        // APP_CHECK_UPDATE is static and shared by later tests, so it is pointed at a path with no
        // answer and restored in finally.
        Constants.APP_CHECK_UPDATE = Stubs.url + "V/Merchant/None";
        try {
            list.getAdapter().getView(3, null, list).performClick();
            Stubs.until(() -> "网不好，检查不了新版本".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Constants.APP_CHECK_UPDATE = update;
        }
    }
}
