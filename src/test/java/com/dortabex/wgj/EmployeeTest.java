/*
 * Opens the staff screen the way the app does: it seeds uInfo, shops and the current index, lets
 * StartActivity route, and builds EmployeeActivity from the Intent it started. The tests then wait
 * on the local server's replies, which store the member, fill the shop's users, refresh the cached
 * shops, and remove a shop the member was dropped from.
 */
package com.dortabex.wgj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.TextView;

import com.dortabex.Stubs;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EmployeeTest {
    SharedPreferences sp;

    @Before
    public void setUp() {
        Stubs.start();
        sp = RuntimeEnvironment.getApplication().getSharedPreferences("com.dortabex.wgj.shop", 0);
        // employee is static and survives between tests, so it is reset to "{}" and the wait below
        // sees a fresh reply.
        EmployeeActivity.employee = "{}";
    }

    EmployeeActivity open(String uInfo, String shops, int current) {
        sp.edit().putString("uInfo", uInfo).putString("shops", shops).putInt("current", current).commit();
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Reusing StartActivity's own Intent keeps any extras the router adds.
        Intent i = shadowOf(start).getNextStartedActivity();
        return Robolectric.buildActivity(EmployeeActivity.class, i).setup().get();
    }

    // Staff screen: title, employee page, ping stores the member and a cashier's shop data is synced
    @Test
    public void cashierStaffPingsAndSyncs() throws Exception {
        EmployeeActivity e = open("{openid:'oStaff0001',nickname:'娜娜',unionid:'uStaff0001'}",
                "[{sid:2,uid:5,role:2,shopname:'丽人美甲工作室'},{sid:1,uid:3,role:2,shopname:'丽人美发沙龙',cashier:false}]", 1);
        assertEquals("员工版-丽人美发沙龙", ((TextView) e.findViewById(R.id.bar_main_title_text)).getText().toString());
        assertTrue(shadowOf(e.webView).getLastLoadDataWithBaseURL().data.contains("app://employee.html"));
        Stubs.until(() -> !EmployeeActivity.employee.equals("{}"));
        assertEquals(3, new JSONObject(EmployeeActivity.employee).getInt("uid"));
        Stubs.until(() -> {
            try (Cursor c = e.db.rawQuery("select * from users where sid=1", null)) { return c.getCount() > 0; }
        });
        // The refreshed list comes from the server and starts with shop 1.
        Stubs.until(() -> sp.getString("shops", "").startsWith("[{\"sid\":1")); // refreshed: the server's one shop
        assertEquals(".EmployeeActivity null", StartTest.start());
    }

    // A member the server dropped from the shop: warning, 再见 removes that shop and starts over
    @Test
    public void removedStaffIsKickedOut() throws Exception {
        // The second shop, uid 99 at 丽人美甲工作室, is the one the server no longer lists.
        EmployeeActivity e = open("{unionid:'uStaff0002'}", "[{sid:1,uid:4,role:2,shopname:'丽人美发沙龙'},{sid:2,uid:99,role:2,shopname:'丽人美甲工作室'}]", 1);
        AlertDialog[] warn = new AlertDialog[1];
        Stubs.until(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (shadowOf((AlertDialog) d).getMessage().toString().equals("检测到您在 丽人美甲工作室 的身份被解除！")) warn[0] = (AlertDialog) d;
            // The test waits both for the warning and for the refreshed shops without uid 99, so
            // the button press below acts on the refreshed list.
            return warn[0] != null && !sp.getString("shops", "").contains("uid:99"); // refreshed without it
        });
        assertEquals("再见", warn[0].getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        warn[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stubs.until(e::isFinishing);
        JSONArray shops = new JSONArray(sp.getString("shops", ""));
        // Pressing 再见 leaves only shop 1 cached and restarts at StartActivity.
        assertEquals(1, shops.length());
        assertEquals(1, shops.getJSONObject(0).getInt("sid"));
        assertEquals(StartActivity.class.getName(), shadowOf(e).getNextStartedActivity().getComponent().getClassName());
        assertEquals(".EmployeeActivity null", StartTest.start()); // the other shop's screen
    }
}
