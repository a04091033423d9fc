/*
 * Drives MainActivity under Robolectric with two shops cached in the "com.dortabex.wgj.shop"
 * preferences, checking the boss title, tab paging, web pages, banner, shop menu, update dialog
 * and QR coupon scanning. Each test builds its activity through main(), which keeps the controller
 * in the static built so the @After method can destroy it. The static helpers read the latest
 * popup menu, the latest alert dialog, a menu row's text and the resource id a view's drawable
 * came from, and they are package-visible so other test classes in the package can call them.
 */
package com.dortabex.wgj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.drawable.*;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.dortabex.Stubs;
import com.dortabex.scanqr.CaptureActivity;
import com.dortabex.util.I;
import com.dortabex.util.ScanDetect;
import com.dortabex.view.ChangeColorWithTextView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void boss() {
        Stubs.start();
        // Default fixture: the second shop gets role 1, and current 0 selects the first shop, the
        // one marked cashier.
        shops(1, 0);
    }

    /**
     * role2 becomes the role of the second shop (sid 2), and current is the index into the shops
     * array. commit() writes synchronously, so an activity built right after reads both values.
     */
    static void shops(int role2, int current) {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dortabex.wgj.shop", 0).edit().putInt("current", current)
                .putString("shops", "[{\"sid\":1,\"uid\":1,\"role\":1,\"shopname\":\"丽人美发沙龙\",\"cashier\":true},{\"sid\":2,\"uid\":2,\"role\":" + role2 + ",\"shopname\":\"丽人美甲工作室\"}]").commit();
    }

    static org.robolectric.android.controller.ActivityController<MainActivity> built;

    static MainActivity main() {
        // setup() takes the activity through create, start, resume and visible before get()
        // returns it.
        return (built = Robolectric.buildActivity(MainActivity.class).setup()).get();
    }

    @After // its banner loads end with it; a later test loading the same images would wait on them
    public void destroy() {
        built.destroy();
    }

    static ViewGroup menu(Activity a) {
        ((ViewGroup) a.findViewById(R.id.bar_main_title_text).getParent()).getChildAt(2).performClick();
        return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    static String dialog(String title) {
        // Matches on a title prefix, so "发现新版本" accepts the update dialog for any version. Only
        // the latest dialog is looked at, so an older dialog no longer counts once a newer one
        // opens.
        Stubs.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().startsWith(title));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static boolean loaded(View img) {
        Drawable d = ((ImageView) img).getDrawable();
        // A Glide fade-in leaves a TransitionDrawable whose layer 1 is the new image. Otherwise
        // the drawable itself is checked, so this is true only once a GlideBitmapDrawable shows.
        return (d instanceof TransitionDrawable ? ((TransitionDrawable) d).getDrawable(1) : d) instanceof GlideBitmapDrawable;
    }

    static String text(ViewGroup rows, int i) {
        return ((TextView) rows.getChildAt(i).findViewById(R.id.bar_menu_item_text)).getText().toString();
    }

    static int res(View v) {
        // An ImageView is judged by its drawable and any other view by its background.
        // getCreatedFromResId lets assertions compare against R.drawable ids.
        return shadowOf(v instanceof ImageView ? ((ImageView) v).getDrawable() : v.getBackground()).getCreatedFromResId();
    }

    // Boss screen: title, four web tabs, indicators, banner, back twice
    @Test
    public void bossScreen() {
        MainActivity main = main();
        // The title is a fixed prefix followed by the shopname of the shop at index current, here
        // 0.
        assertEquals("老板版-丽人美发沙龙", ((TextView) main.findViewById(R.id.bar_main_title_text)).getText().toString());
        // The first back press only shows the toast and keeps the activity alive. The second
        // press, further down, finishes it.
        main.onBackPressed();
        assertEquals("再按一下退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        ViewPager vp = main.findViewById(R.id.id_viewpager);
        ChangeColorWithTextView[] tab = new ChangeColorWithTextView[4];
        int[] ids = {R.id.id_indicator_one, R.id.id_indicator_two, R.id.id_indicator_three, R.id.id_indicator_four};
        for (int i = 0; i < 4; i++) tab[i] = main.findViewById(ids[i]);
        // Clicks run from the last tab to the first, so every click moves the pager. After each
        // click the chosen tab's icon alpha is 1 and every other tab's is 0.
        for (int i = 3; i >= 0; i--) {
            tab[i].performClick();
            assertEquals(i, vp.getCurrentItem());
            for (int j = 0; j < 4; j++) assertEquals(i == j ? 1f : 0f, tab[j].getIconAlpha(), 0);
        }
        String[] pages = {"attract", "member", "cashier", "me"};
        for (int k = 0; k < 4; k++) {
            View page = vp.getChildAt(k);
            // A page is either the WebView itself or a layout that holds one under
            // webViewAfterSwiper.
            WebView web = page instanceof WebView ? (WebView) page : page.findViewById(R.id.webViewAfterSwiper);
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("app://boss/" + pages[k] + ".html"));
        }
        tab[3].performClick();
        // A scan result for request code I.SCAN_QR_OK reaches the page on tab 3 as a wgjCallback
        // javascript URL that carries the "str" extra.
        main.onActivityResult(I.SCAN_QR_OK, Activity.RESULT_OK, new Intent().putExtra("str", "me"));
        assertEquals("javascript:wgjCallback('scanQRCode','me');", shadowOf((WebView) vp.getChildAt(3)).getLastLoadedUrl());
        tab[0].performClick();
        // The smooth scroll is caught 100 ms in. Tab 1's alpha is then strictly between 0 and 1,
        // and the two neighbouring alphas sum to 1.
        vp.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(tab[1].getIconAlpha() > 0 && tab[1].getIconAlpha() < 1);
        assertEquals(1, tab[0].getIconAlpha() + tab[1].getIconAlpha(), 1e-6);
        ViewPager sw = main.findViewById(R.id.swiper);
        ViewGroup dots = main.findViewById(R.id.swipeStateContainer);
        // The banner shows one dot per item, and the first dot is on while item 0 shows.
        Stubs.until(() -> dots.getChildCount() == 3);
        assertEquals(R.drawable.dot_on, res(dots.getChildAt(0)));
        // After 3 s the banner advances to item 1, and the on-dot moves with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(1, sw.getCurrentItem());
        assertEquals(R.drawable.dot_on, res(dots.getChildAt(1)));
        assertEquals(R.drawable.dot_normal, res(dots.getChildAt(0)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Waits until all three banner images have loaded before they are clicked.
        Stubs.until(() -> sw.getChildCount() == 3 && loaded(sw.getChildAt(0)) && loaded(sw.getChildAt(1)) && loaded(sw.getChildAt(2)));
        // Banner item 2 starts no activity, while item 0 opens the promo page under Stubs.url.
        sw.getChildAt(2).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        sw.getChildAt(0).performClick();
        assertEquals(Stubs.url + "static/promo1.html", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Once the activity is finishing, the banner no longer advances: its item is unchanged
        // after 4 s.
        int at = sw.getCurrentItem();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(at, sw.getCurrentItem());
    }

    // Shop menu on the boss and staff screens routes by role
    @Test
    public void shopMenu() {
        // The second shop gets role 2 while current stays on the first shop.
        shops(2, 0);
        MainActivity main = main();
        ViewGroup rows = menu(main);
        // The rows are the other shop, then scan, then add shop.
        assertEquals("丽人美甲工作室 扫一扫 添加新门店", text(rows, 0) + " " + text(rows, 1) + " " + text(rows, 2));
        rows.getChildAt(2).performClick();
        // The add-shop row opens the registration page through the "url" extra.
        assertEquals("wgj://Business/regTable/1", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
        rows = menu(main);
        // With role 2, the other shop's row shows this icon, and clicking it starts
        // EmployeeActivity.
        assertEquals(R.drawable.ic_assignment_ind_24dp, res(rows.getChildAt(0).findViewById(R.id.bar_menu_item_icon)));
        rows.getChildAt(0).performClick();
        assertEquals(EmployeeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Built directly, not through main(), so built still holds the MainActivity.
        EmployeeActivity emp = Robolectric.buildActivity(EmployeeActivity.class).setup().get();
        rows = menu(emp);
        assertEquals("丽人美发沙龙", text(rows, 0));
        assertEquals(R.drawable.ic_person_outline_24dp, res(rows.getChildAt(0).findViewById(R.id.bar_menu_item_icon)));
        rows.getChildAt(0).performClick();
        // The default of 1 makes this assertion fail if "current" was removed rather than left at
        // 0.
        assertEquals(0, emp.getSharedPreferences("com.dortabex.wgj.shop", 0).getInt("current", 1));
        assertEquals(MainActivity.class.getName(), shadowOf(emp).getNextStartedActivity().getComponent().getClassName());
    }

    // Update check: a newer version on the server brings a dialog that opens its download
    @Test
    public void updateDialog() {
        MainActivity main = main();
        dialog("发现新版本 1.1.0");
        // Idling the main looper runs the work the button click posted, and then the download URL
        // is opened with ACTION_VIEW.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Stubs.url + "download/wgj.apk", view.getDataString());
    }

    // Scan from the menu, a QR frame from the camera, the coupon used on the server
    @Test
    public void scanCoupon() throws Exception {
        MainActivity main = main();
        // The update dialog is awaited first, so it cannot become the latest dialog later and hide
        // the result dialog that dialog("核销") waits for.
        dialog("发现新版本");
        // Menu row 1 is scan. It starts CaptureActivity for a result, and the recorded intent is
        // used to build that activity.
        menu(main).getChildAt(1).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        CaptureActivity cap = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // In the capture layout, child 0 is the SurfaceView and child 1 the hint text.
        ViewGroup layout = (ViewGroup) ((ViewGroup) cap.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("扫一扫\n绑定员工账号、消代金劵、\n消限时优惠劵", ((TextView) layout.getChildAt(1)).getText().toString());
        SurfaceView sv = (SurfaceView) layout.getChildAt(0);
        // Robolectric never creates a surface, so each registered callback gets surfaceCreated by
        // hand. After that, the private camera field, read by reflection, holds a previewing
        // Camera.
        for (SurfaceHolder.Callback cb : shadowOf(sv).getFakeSurfaceHolder().getCallbacks()) cb.surfaceCreated(sv.getHolder());
        Field f = CaptureActivity.class.getDeclaredField("camera");
        f.setAccessible(true);
        Camera cam = (Camera) f.get(cap);
        assertTrue(shadowOf(cam).isPreviewing());
        Camera.Size s = cam.getParameters().getPreviewSize();
        BitMatrix m = new QRCodeWriter().encode("YH10000002", BarcodeFormat.QR_CODE, s.width, s.height);
        // An NV21 frame is width*height luma bytes followed by half as many chroma bytes, e.g.
        // 640x480 gives 307200 + 153600 = 460800. A fill of 128 is neutral chroma, and the luma is
        // set to 0 for dark QR modules and 255 for light ones.
        byte[] nv21 = new byte[s.width * s.height * 3 / 2];
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < s.height; y++) for (int x = 0; x < s.width; x++) nv21[y * s.width + x] = (byte) (m.get(x, y) ? 0 : 255);
        // Decoding this frame finishes the capture activity with a result.
        shadowOf(cam).invokePreviewCallback(nv21);
        assertTrue(cap.isFinishing());
        // The capture result goes back to main for the recorded request, and the server's answer
        // then appears as a dialog.
        shadowOf(main).receiveResult(scan, shadowOf(cap).getResultCode(), shadowOf(cap).getResultIntent());
        assertEquals("核销成功：优惠劵 满200减50", dialog("核销"));
    }

    // ScanDetect: a link (binding a staff account) opens in WebActivity
    @Test
    public void scanCodes() {
        MainActivity main = main();
        dialog("发现新版本");
        new ScanDetect().check(main, "wgj://Business/bindEmployee/1");
        assertEquals("wgj://Business/bindEmployee/1", shadowOf(main).getNextStartedActivity().getStringExtra("url"));
    }
}
