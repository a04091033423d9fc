/*
 * Drives the JavaScript bridge that WebActivity registers as wxJsSDK. Each test calls bridge
 * methods directly and then checks the screens started, the results handed back, or the
 * javascript:wgjCallback URL loaded last. Setup caches one staff shop (sid 1, uid 4, role 2)
 * before the page opens, because the bridge reads the current shop from preferences.
 */
package com.dortabex.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.os.*;
import android.webkit.WebView;
import android.widget.*;

import com.amap.api.location.AMapLocationClient;
import com.dortabex.Stubs;
import com.dortabex.cashier.CashierActivity;
import com.dortabex.wgj.*;
import com.dortabex.wgj.support.activitys.*;
import com.yancy.imageselector.ImageSelectorActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class WxJsSDKTest {
    private WebActivity page;
    private ShadowWebView web;
    private WxJsSDK js;
    private SharedPreferences sp;

    @Before
    public void setUp() {
        Stubs.start();
        Application app = RuntimeEnvironment.getApplication();
        sp = app.getSharedPreferences("com.dortabex.wgj.shop", 0);
        sp.edit().putString("shops", "[{sid:1,uid:4,role:2,shopname:'丽人美发沙龙',coordinate:'31.23,121.47'}]").commit();
        page = Robolectric.buildActivity(WebActivity.class, new Intent(app, WebActivity.class).putExtra("url", "app://boss/member.html")).setup().get();
        web = shadowOf((WebView) page.findViewById(R.id.webView));
        // This is the same object the page's scripts would call, taken from the WebView's
        // registered interfaces.
        js = (WxJsSDK) web.getJavascriptInterface("wxJsSDK");
    }

    private Intent next(Class<?> screen) {
        // Consumes the next started Intent, so each call checks the next screen in order.
        Intent i = shadowOf(page).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    private IntentForResult asked(int code) {
        // Consumes the next startActivityForResult and checks its request code.
        IntentForResult r = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(code, r.requestCode);
        return r;
    }

    private void answer(IntentForResult r, Activity screen) {
        // Passes the opened screen's own result code and Intent back to the page, as the framework
        // would on return.
        shadowOf(page).receiveResult(r.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    @Test // bridge methods that open screens pass the page's data on
    public void startsScreens() {
        assertEquals("OK", js.loadPage("wgj://Card/create"));
        assertEquals("wgj://Card/create", next(WebActivity.class).getStringExtra("url"));
        js.startBill();
        next(CashierActivity.class);
        js.aboutMe();
        next(AboutMeActivity.class);
        js.openLocation("{latitude:31.2,longitude:121.4,name:'丽人',address:'南京路',scale:15}");
        Intent i = next(OpenLocationActivity.class);
        // Three typed extras are joined into one string, so a single assertion checks the double,
        // the string and the int together.
        assertEquals("31.2 南京路 15", i.getDoubleExtra("latitude", 0) + " " + i.getStringExtra("address") + " " + i.getIntExtra("scale", 0));
        js.previewImage("b", new String[]{"a", "b"});
        assertEquals("b", next(PreviewImageActivity.class).getStringExtra("current"));
        js.share("来微管家");
        // share starts a chooser, and the real share Intent sits inside it under EXTRA_INTENT.
        i = shadowOf(page).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("来微管家 [来微管家, bluse]", i.getStringExtra(Intent.EXTRA_TEXT) + " " + i.getStringArrayListExtra("arr"));
        js.scanQRCode("扫会员码");
        assertEquals("扫会员码", asked(I.SCAN_QR_OK).intent.getStringExtra("desc"));
    }

    @Test // chooseImage, getLocation, PrintBill and scanQRCode answers come back to wgjCallback
    public void resultsReachCallback() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        // Three empty files in Pictures give the image picker something to list.
        for (String n : new String[]{"a.jpg", "b.png", "c.jpg"}) new File(dir, n).createNewFile();
        js.chooseImage("2");
        IntentForResult r = asked(1002);
        ImageSelectorActivity picker = Robolectric.buildActivity(ImageSelectorActivity.class, r.intent).setup().get();
        GridView grid = picker.findViewById(android.R.id.list);
        assertNotNull(((ImageView) ((FrameLayout) grid.getChildAt(0)).getChildAt(0)).getDrawable());
        // Picks the first two grid entries; the picker returns them joined by "|", as the
        // assertion below expects.
        for (int p = 0; p < 2; p++) grid.performItemClick(grid.getChildAt(p), p, p);
        picker.findViewById(android.R.id.button1).performClick();
        answer(r, picker);
        assertEquals("javascript:wgjCallback('chooseImage',\"" + grid.getItemAtPosition(0) + "|" + grid.getItemAtPosition(1) + "\");", web.getLastLoadedUrl());

        js.getLocation();
        r = asked(I.GETLOCATION_OK);
        Address addr = new Address(Locale.CHINA);
        addr.setLocality("上海市");
        addr.setAddressLine(0, "南京东路1号");
        // The geocoder returns this one address, which supplies city and addr; province and
        // district stay empty in the callback.
        shadowOf(AMapLocationClient.getGeocoder(page)).setFromLocation(Collections.singletonList(addr));
        GetLocationActivity map = Robolectric.buildActivity(GetLocationActivity.class, r.intent).setup().get();
        Location fix = new Location("gps");
        fix.setLatitude(31.5); fix.setLongitude(121.25);
        shadowOf((LocationManager) page.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Runs the main looper so the simulated fix reaches the map screen before the button is
        // pressed.
        shadowOf(Looper.getMainLooper()).idle();
        map.findViewById(R.id.get_location_button).performClick();
        answer(r, map);
        assertEquals("javascript:wgjCallback('getLocation','latitude:31.5|longitude:121.25|speed:0.0|accuracy:0.0|province:|city:上海市|district:|addr:南京东路1号');", web.getLastLoadedUrl());

        // Pressing the buy button answers false and pressing finish answers true; the boolean is
        // concatenated straight into the expected URL.
        for (int button : new int[]{R.id.printer_buy, R.id.printer_finish}) { // 购买打印机 printed nothing
            js.PrintBill("{shopname:'丽人',header:['单号:1'],body:['洗剪吹'],savers:[],footer:['谢谢']}");
            r = asked(I.PRINT_OK);
            PrinterActivity printer = Robolectric.buildActivity(PrinterActivity.class, r.intent).setup().get();
            printer.findViewById(button).performClick();
            answer(r, printer);
            assertEquals("javascript:wgjCallback('PrintBill'," + (button == R.id.printer_finish) + ");", web.getLastLoadedUrl());
        }
        // Text that is not JSON still opens the printer screen, and returning from it untouched
        // answers false.
        js.PrintBill("坏数据");
        r = asked(I.PRINT_OK);
        answer(r, Robolectric.buildActivity(PrinterActivity.class, r.intent).setup().get());
        assertEquals("javascript:wgjCallback('PrintBill',false);", web.getLastLoadedUrl());

        js.scanQRCode("");
        shadowOf(page).receiveResult(asked(I.SCAN_QR_OK).intent, Activity.RESULT_OK, new Intent().putExtra("str", "it's"));
        // The apostrophe is escaped with a backslash in the script, because the value sits inside
        // single quotes.
        assertEquals("javascript:wgjCallback('scanQRCode','it\\'s');", web.getLastLoadedUrl());
    }

    @Test // config, local data sync and member queries, employee, flushUInfo
    public void configAndData() {
        assertTrue(js.setConfig("k", "v"));
        assertEquals("v", js.getConfig("k"));
        js.flushData(2);
        // Waits until the data sync for shop 2 has stored the users that countUsers finds for
        // these arguments.
        Stubs.until(() -> js.countUsers("2", "3") == 2);
        assertEquals("[{\"uid\":17,\"real_name\":\"吴倩\",\"phone_number\":\"13800000007\"}]", js.queryUsers("2", "3", "13800000007", 1));
        assertEquals("[]", js.queryUsers("2", "3", "", 2));
        js.employee();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: wgjCallback('employee'," + EmployeeActivity.employee + ");", web.getLastLoadedUrl());
        // Switches to a known staff unionid with no cached shops, so flushUInfo must rebuild the
        // shop list from the server.
        sp.edit().putString("uInfo", "{openid:'oStaff0002',nickname:'阿伟',sex:1,unionid:'uStaff0002'}").putString("shops", "[]").commit();
        js.flushUInfo();
        Stubs.until(() -> "javascript: wgjCallback('flushUInfo',1);".equals(web.getLastLoadedUrl()));
        // The rebuilt list makes the current shop uid 4 again.
        assertEquals(4, I.getShop(page).uid);
        assertTrue(sp.getString("uInfo", "").contains("\"openid\":\"oStaff0002\""));
        // An unknown unionid makes flushUInfo answer 0.
        sp.edit().putString("uInfo", "{unionid:'nobody'}").commit();
        js.flushUInfo();
        Stubs.until(() -> "javascript: wgjCallback('flushUInfo',0);".equals(web.getLastLoadedUrl()));
    }

    @Test // uploadImage: token fetched and kept an hour, file sent to Qiniu; a refused upload answers err:
    public void uploadImage() throws Exception {
        File f = File.createTempFile("upl", ".jpg");
        Files.write(f.toPath(), new byte[]{1, 2, 3});
        js.uploadImage(f.getPath());
        Stubs.until(() -> String.valueOf(web.getLastLoadedUrl()).startsWith("javascript:wgjCallback('uploadImage','ok:1."));
        // The regex keeps everything after "ok:" up to the closing "')", which is the stored key.
        String key = web.getLastLoadedUrl().replaceAll(".*ok:(.*)'\\)$", "$1");
        assertArrayEquals(new byte[]{1, 2, 3}, new java.net.URL(Stubs.url + key).openStream().readAllBytes());
        // The token's expiry must lie more than 3,500 seconds ahead, so it is cached for about an
        // hour.
        assertTrue(sp.getLong("qiniuExpire", 0) > System.currentTimeMillis() + 3500_000);
        // A bad cached token makes the upload fail, which yields the err: callback and a network
        // toast.
        sp.edit().putString("qiniuToken", "stub-ak:bad").commit();
        js.uploadImage(f.getPath());
        Stubs.until(() -> "javascript:wgjCallback('uploadImage','err:网络不通畅，请稍后再试！')".equals(web.getLastLoadedUrl()));
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test // pay goes to WeChat and stays unpaid; wxShare fetches the image and sends the share, a refusal says so
    public void payAndShare() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        js.chooseWXPay("{appid:'" + I.WX_APP_ID + "',partnerid:'p',prepayid:'wx1',noncestr:'n',timestamp:'1',package:'Sign=WXPay',sign:'s'}");
        // chooseWXPay starts no screen here, so nothing is paid.
        assertNull(app.getNextStartedActivity());
        js.wxShare("timeline", "http://x.example/a", "活动", "", Stubs.url + "static/images/share.jpg");
        Stubs.until(() -> app.peekNextStartedActivity() != null);
        assertEquals("com.dortabex.wgj.wxapi.WXEntryActivity", app.getNextStartedActivity().getComponent().getClassName());
        // The title is built as 600 copies of 长 by replacing the NUL chars of a fresh array; this
        // share is refused, and the failure toast is shown.
        js.wxShare("appMessage", "http://x.example/a", new String(new char[600]).replace('\0', '长'), "", Stubs.url + "static/images/share.jpg");
        Stubs.until(() -> "分享失败！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test // popupMenu and rightMenu answer the page; closeWindow closes it
    public void menusAndClose() {
        // Menu items are split on '#', so item 1 is 删除, and clicking it answers with index 1.
        js.popupMenu("编辑#删除");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除", d.getListView().getAdapter().getItem(1));
        shadowOf(d).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript: wgjCallback('popupMenu',1);", web.getLastLoadedUrl());
        js.rightMenu("share", "");
        // rightMenu updates the bar asynchronously, so the test waits until the icon area shows.
        Stubs.until(() -> page.findViewById(R.id.bar_page_right_icon_layout).isShown());
        page.findViewById(R.id.bar_page_right_icon_layout).performClick();
        assertEquals("javascript: wgjCallback('rightMenu','Event:clicked');", web.getLastLoadedUrl());
        js.rightMenu("gear", "");
        ImageView icon = page.findViewById(R.id.bar_page_right_icon);
        // The gear name selects the ic_more_vert_24dp drawable.
        Stubs.until(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() == R.drawable.ic_more_vert_24dp);
        js.closeWindow();
        assertTrue(page.isFinishing());
    }
}
