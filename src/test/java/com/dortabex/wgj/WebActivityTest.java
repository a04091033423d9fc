package com.dortabex.wgj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortabex.Stubs;
import com.dortabex.util.I;
import com.dortabex.util.WxJsSDK;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    @Before
    public void setUp() {
        Stubs.start();
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dortabex.wgj.shop", 0).edit().putString("shops",
                "[{sid:1,uid:1,role:1,shopname:'丽人美发沙龙',coordinate:'31.23,121.47'},{sid:2,uid:2,role:1,shopname:'丽人美甲工作室'}]").commit();
    }

    private WebActivity open(Intent i) {
        return Robolectric.buildActivity(WebActivity.class, i.setClass(RuntimeEnvironment.getApplication(), WebActivity.class)).setup().get();
    }

    private ShadowWebView web(WebActivity a) {
        return shadowOf((WebView) a.findViewById(R.id.webView));
    }

    @Test // app:// goes through main.html with the current shop and the bridge; http loads directly
    public void loadsPages() {
        ShadowWebView w = web(open(new Intent().putExtra("url", "app://boss/member.html")));
        assertEquals("file:///android_asset/", w.getLastLoadDataWithBaseURL().baseUrl);
        String html = w.getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("var url = \"app://boss/member.html\"") && html.contains("\"shopname\":\"丽人美发沙龙\"") && html.contains("function wgjCallback(name, result)"));
        assertTrue(w.getJavascriptInterface("wxJsSDK") instanceof WxJsSDK);
        assertEquals("http://x.example/a", web(open(new Intent().putExtra("url", "http://x.example/a"))).getLastLoadedUrl());
    }

    @Test // a wgj:// page of a shop without coordinate asks first
    public void initShopPrompt() {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.dortabex.wgj.shop", 0).edit().putInt("current", 1).commit();
        WebActivity a = open(new Intent().putExtra("url", "wgj://Boss/member"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("为了给您带来更好的体验.花一分钟完善所在门店的简单信息.", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        WebActivity f = a;
        Stubs.until(f::isFinishing);
        a = open(new Intent().putExtra("url", "wgj://Boss/member"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("var url = \"wgj://Boss/InitShop\""));
    }

    @Test // share menu, tel: links, back through history, error page, title unless locked
    public void pageBehaviour() {
        WebActivity a = open(new Intent().putExtra("url", "http://x.example/pageshare"));
        ShadowWebView w = web(a);
        a.findViewById(R.id.bar_page_right_icon_layout).performClick();
        ((LinearLayout) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.bar_menu_list)).getChildAt(1).performClick();
        assertEquals("javascript:wxJsSDK.wxShare('timeline','http://x.example/pageshare',document.title,'','" + I.IMAGES_HOST + "static/images/share.jpg');", w.getLastLoadedUrl());
        WebView v = a.findViewById(R.id.webView);
        WebViewClient c = w.getWebViewClient();
        assertTrue(c.shouldOverrideUrlLoading(v, "tel:13800000001"));
        assertEquals("tel:13800000001", shadowOf(a).getNextStartedActivity().getDataString());
        w.getWebChromeClient().onReceivedTitle(v, "活动");
        assertEquals("活动", ((TextView) a.findViewById(R.id.bar_page_title_text)).getText().toString());
        w.setCanGoBack(true);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, w.getGoBackInvocations());
        c.onReceivedError(v, WebViewClient.ERROR_HOST_LOOKUP, "", "http://nohost.example/");
        assertEquals("file:///android_asset/error.html", w.getLastLoadedUrl());
        a = open(new Intent().putExtra("url", "http://x.example/b").putExtra("title_lock", true));
        web(a).getWebChromeClient().onReceivedTitle(a.findViewById(R.id.webView), "活动");
        assertEquals("正在载入...", ((TextView) a.findViewById(R.id.bar_page_title_text)).getText().toString());
    }
}
