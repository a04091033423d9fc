/*
 * Tests StartActivity's routing from the push and shop preferences, WelcomeActivity's auto-turning
 * pages, and WeChat sign-in through WXEntryActivity, including the cases where it is refused.
 * signIn sets or clears the "wx.openid" system property, clicks the welcome screen's third button,
 * and builds WXEntryActivity with create() only from the intent that click started. The tests then
 * read the user and shops the login writes into the shared shop preferences held in sp.
 */
package com.dortabex.wgj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dortabex.Stubs;
import com.dortabex.wgj.wxapi.WXEntryActivity;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    SharedPreferences sp;

    @Before
    public void setUp() {
        Stubs.start();
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("com.dortabex.wgj.shop", 0);
    }

    /**
     * StartActivity must finish at once. The returned string joins the short class name of the
     * next activity and its "url" extra, which string concatenation renders as "null" when absent.
     */
    static String start() {
        Activity a = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(a.isFinishing());
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getComponent().getShortClassName() + " " + i.getStringExtra("url");
    }

    WXEntryActivity signIn(WelcomeActivity w, String openid) {
        // A null openid clears the property instead of setting it.
        if (openid == null) System.clearProperty("wx.openid"); else System.setProperty("wx.openid", openid);
        ((ViewGroup) w.findViewById(R.id.welcome).getParent()).getChildAt(2).performClick();
        return Robolectric.buildActivity(WXEntryActivity.class, shadowOf(w).getNextStartedActivity()).create().get(); // no looper idle before the replies
    }

    // Start: pushed URL, no user, no shops, boss and staff shop each lead to their screen
    @Test
    public void startRoutesByCache() {
        // A pushed URL takes precedence over everything else and is removed once used, so the next
        // start, with no user cached, goes to the welcome screen.
        SharedPreferences push = RuntimeEnvironment.getApplication().getSharedPreferences("com.dortabex.wgj.push", 0);
        push.edit().putString("url", "http://shop.example/p").commit();
        assertEquals(".WebActivity http://shop.example/p", start());
        assertFalse(push.contains("url"));
        assertEquals(".WelcomeActivity null", start());
        // A cached user with an empty shop list is sent to registration.
        sp.edit().putString("uInfo", "{unionid:'u'}").putString("shops", "[]").commit();
        assertEquals(".WebActivity wgj://Business/regTable/0", start());
        WebActivity reg = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("url", "wgj://Business/regTable/0")).setup().get();
        assertTrue(shadowOf((WebView) reg.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("wgj://Business/regTable/0")); // no InitShop prompt
        // current 1 selects the role 1 shop, which goes to MainActivity. current 0 selects the
        // role 2 shop, which goes to EmployeeActivity.
        sp.edit().putString("shops", "[{sid:1,uid:3,role:2},{sid:2,uid:2,role:1}]").putInt("current", 1).commit();
        assertEquals(".MainActivity null", start());
        sp.edit().putInt("current", 0).commit();
        assertEquals(".EmployeeActivity null", start());
    }

    // Welcome: a page every 3 s, wrapping round, its dot white; closes once shops are cached; stops turning once closed or left
    @Test
    public void welcomeTurnsPagesAndClosesWhenLoggedIn() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        int[] dots = {R.id.welcome_item_0, R.id.welcome_item_1, R.id.welcome_item_2};
        // The pages after each 3 s step are 1, 2, 0, 1, wrapping after the third. The current
        // page's dot is white and the others rgb(100,100,100).
        for (int page : new int[]{1, 2, 0, 1}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(page, w.vp.getCurrentItem());
            for (int d = 0; d < 3; d++)
                assertEquals(d == page ? Color.WHITE : Color.rgb(100, 100, 100), ((TextView) w.findViewById(dots[d])).getCurrentTextColor());
        }
        // Any cached shops value, even an empty list, closes the welcome screen on its next tick,
        // and the pager stays on 1 instead of turning to 2.
        sp.edit().putString("shops", "[]").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(w.isFinishing());
        assertEquals(1, w.vp.getCurrentItem());
        // The shops key is removed so the new welcome screen is not closed by the cache. It is
        // destroyed right after setup, and its page stays at 0 after 3 s.
        sp.edit().remove("shops").commit();
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        c.destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, c.get().vp.getCurrentItem());
    }

    // WeChat login: code → token → user → Api/shop, cached as answered, staff routed; no shops → registration
    @Test
    public void wechatLoginCachesUserAndRoutes() throws Exception {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        WXEntryActivity x = signIn(w, "oStaff0001");
        Stubs.until(x::isFinishing);
        JSONObject u = new JSONObject(sp.getString("uInfo", ""));
        assertEquals("娜娜 uStaff0001", u.getString("nickname") + " " + u.getString("unionid"));
        // The regex strips the outer brackets, so a single-element array parses as that one
        // object.
        JSONObject s = new JSONObject(sp.getString("shops", "").replaceAll("^\\[|\\]$", ""));
        // The staff account's shop is cached with role 2, which routes to EmployeeActivity.
        assertEquals("1 3 2 true", s.getInt("sid") + " " + s.getInt("uid") + " " + s.getInt("role") + " " + s.getBoolean("cashier"));
        assertEquals(EmployeeActivity.class.getName(), shadowOf(x).getNextStartedActivity().getComponent().getClassName());
        x = signIn(w, "oGuest0001");
        Stubs.until(x::isFinishing);
        // An account with no shops caches "[]" and is sent to registration with /0.
        assertEquals("[]", sp.getString("shops", ""));
        assertEquals("wgj://Business/regTable/0", shadowOf(x).getNextStartedActivity().getStringExtra("url"));
    }

    // Refused sign-in or code: its text, screen locked while waiting and unlocked after
    @Test
    public void refusalsShowTextAndUnlock() {
        WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        WXEntryActivity x = signIn(w, null);
        // With no openid, the refusal text is shown without waiting, and back then finishes.
        assertEquals("未获取到身份信息！\n本应用只为微信用户提供服务哦！~", ((TextView) x.findViewById(R.id.WXEntryText)).getText().toString());
        x.onBackPressed();
        assertTrue(x.isFinishing());
        WXEntryActivity y = signIn(w, "oNobody0001");
        // While the reply is pending, back is ignored.
        y.onBackPressed();
        assertFalse(y.isFinishing());
        TextView t = y.findViewById(R.id.WXEntryText);
        Stubs.until(() -> t.getText().toString().startsWith("网络波动，没得到openid！"));
        y.onBackPressed();
        assertTrue(y.isFinishing());
        // A failed sign-in writes no user, so the default "" is read.
        assertEquals("", sp.getString("uInfo", ""));
    }
}
