package com.dortabex.wgj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.*;
import android.widget.*;

import com.dortabex.Stubs;
import com.dortabex.util.*;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @Before
    public void setUp() {
        Stubs.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dortabex.wgj.shop", 0).edit().putString("shops",
                "[{sid:1,uid:1,role:1,shopname:'丽人美发沙龙',coordinate:'31.23,121.47'},{sid:2,uid:2,role:1,shopname:'丽人美甲工作室'}]").commit();
    }

    private WebActivity open(String url, boolean lock) {
        // The WebActivity class is named on the intent, and title_lock travels as a boolean extra.
        return Robolectric.buildActivity(WebActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url).putExtra("title_lock", lock)).setup().get();
    }

    private ShadowWebView web(WebActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView));
    }

    @Test // app:// goes through main.html with the current shop and the bridge; http loads directly
    public void loadsPages() {
        WebActivity a = open("app://boss/member.html", false);
        ShadowWebView w = web(a);
        // The template is loaded as a data string whose base is the asset folder, and it embeds
        // the page URL, the current shop's JSON and the wgjCallback function.
        assertEquals("file:///android_asset/", w.getLastLoadDataWithBaseURL().baseUrl);
        String html = w.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("var url = \"app://boss/member.html\"") && html.contains("\"shopname\":\"丽人美发沙龙\"") && html.contains("function wgjCallback(name, result)"));
        assertTrue(w.getJavascriptInterface("wxJsSDK") instanceof WxJsSDK);
        assertFalse(((WebView) a.findViewById(R.id.webView)).getSettings().getAllowUniversalAccessFromFileURLs());
        assertEquals("http://x.example/a", web(open("http://x.example/a", false)).getLastLoadedUrl());
    }

    @Test // a wgj:// page of a shop without coordinate asks first
    public void initShopPrompt() {
        // current 1 selects the second shop, which has no coordinate, so the prompt appears.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dortabex.wgj.shop", 0).edit().putInt("current", 1).commit();
        WebActivity a = open("wgj://Boss/member", false);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为了给您带来更好的体验.花一分钟完善所在门店的简单信息.", shadowOf(d).getMessage().toString());
        // The negative button finishes the activity. Idling the looper runs what the click posted
        // before the check.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
        a = open("wgj://Boss/member", false);
        // The positive button loads the InitShop page in place of the one asked for.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("var url = \"wgj://Boss/InitShop\""));
    }

    @Test // share menu (natively: a remote page gets no bridge), tel: links, back through history, error page, title unless locked
    public void pageBehaviour() {
        WebActivity a = open("http://x.example/pageshare", false);
        ShadowWebView w = web(a);
        assertNull(w.getJavascriptInterface("wxJsSDK"));
        WXAPIFactory.createWXAPI(a, I.WX_APP_ID).registerApp(I.WX_APP_ID); // as WeChat login left it
        a.findViewById(R.id.bar_page_right_icon_layout).performClick();
        ((LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bar_menu_list)).getChildAt(1).performClick();
        ShadowActivity sa = shadowOf(a);
        Stubs.until(() -> sa.peekNextStartedActivity() != null);
        assertEquals("com.dortabex.wgj.wxapi.WXEntryActivity", sa.getNextStartedActivity().getComponent().getClassName());
        WebView v = a.findViewById(R.id.webView);
        WebViewClient c = w.getWebViewClient();
        // A tel: URL is consumed (true) and handed to an activity as the intent's data.
        assertTrue(c.shouldOverrideUrlLoading(v, "tel:13800000001"));
        assertEquals("tel:13800000001", shadowOf(a).getNextStartedActivity().getDataString());
        w.getWebChromeClient().onReceivedTitle(v, "活动");
        assertEquals("活动", ((TextView) a.findViewById(R.id.bar_page_title_text)).getText().toString());
        // With history available, the back key is handled by going back once instead of closing.
        w.setCanGoBack(true);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, w.getGoBackInvocations());
        // A host lookup error replaces the page with the error.html asset.
        c.onReceivedError(v, WebViewClient.ERROR_HOST_LOOKUP, "", "http://nohost.example/");
        assertEquals("file:///android_asset/error.html", w.getLastLoadedUrl());
        a = open("http://x.example/b", true);
        web(a).getWebChromeClient().onReceivedTitle(a.findViewById(R.id.webView), "活动");
        // A locked title keeps the loading placeholder even after a page title arrives.
        assertEquals("正在载入...", ((TextView) a.findViewById(R.id.bar_page_title_text)).getText().toString());
        WebActivity mp = open(I.WX_MP + "s?mid=1#share", false); // a WeChat article shares its own msg_* values
        mp.findViewById(R.id.bar_page_right_icon_layout).performClick();
        ((LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bar_menu_list)).getChildAt(0).performClick();
        // Share item 0 on a WeChat article evaluates an array of the article's msg_* variables.
        // The callback value then supplies link, title, description and image.
        assertEquals("[msg_link,msg_title,msg_desc,msg_cdn_url]", web(mp).getLastEvaluatedJavascript());
        web(mp).getLastEvaluatedJavascriptCallback().onReceiveValue("[\"http://x.example/a\",\"活动\",\"\",\"" + Stubs.url + "static/a.png\"]");
        Stubs.until(() -> sa.peekNextStartedActivity() != null);
    }
}
