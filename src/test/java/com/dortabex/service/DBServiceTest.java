package com.dortabex.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.database.Cursor;
import android.view.View;
import android.widget.*;

import com.dortabex.Stubs;
import com.dortabex.cashier.*;
import com.dortabex.util.DBClient;
import com.dortabex.wgj.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DBServiceTest {
    private Context app;
    private DBService db;
    private ActivityController<CashierCommodityActivity> picker;

    @Before
    public void setUp() {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.dortabex.wgj.shop", 0).edit().putString("shops", "[{sid:2,uid:2,role:1,shopname:'丽人美甲工作室',coordinate:'31.2,121.4'}]").commit();
        new DBClient().getDB(app, d -> db = d);
    }

    private int count(String where) {
        try (Cursor c = db.rawQuery("select * from " + where, null)) {
            return c.getCount();
        }
    }

    @Test // MainActivity's sync replaces the shop's rows; the cashier then finds its members by phone prefix
    public void syncFeedsCashierSearch() {
        ContentValues stale = new ContentValues();
        stale.put("uid", 999); stale.put("sid", 2); stale.put("role", 3); stale.put("phone_number", "13800000099");
        db.insert("users", stale);
        stale.put("uid", 998); stale.put("sid", 9);
        db.insert("users", stale);
        Robolectric.buildActivity(MainActivity.class).setup();
        Stubs.until(() -> count("commodity where sid=2") >= 5);
        assertEquals(0, count("users where uid=999"));
        assertEquals(1, count("users where uid=998"));
        CashierActivity cashier = Robolectric.buildActivity(CashierActivity.class).setup().get();
        cashier.searchView.setQuery("1380000", false);
        ListAdapter found = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView().getAdapter();
        assertEquals(2, found.getCount());
        assertEquals("吴倩 - 13800000007", found.getItem(0));
        assertEquals("陈静 - 13800000001", found.getItem(1));
    }

    private String listed(String sellType) {
        picker = Robolectric.buildActivity(CashierCommodityActivity.class,
                new Intent(app, CashierCommodityActivity.class).putExtra("sellType", sellType).putExtra("sid", 2)).setup();
        ListView list = picker.get().findViewById(R.id.cashier_commodity_list);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            s.append(((TextView) v.findViewById(R.id.cashier_commodity_item_text)).getText()).append(' ').append(((TextView) v.findViewById(R.id.cashier_commodity_item_price)).getText()).append(';');
        }
        return s.toString();
    }

    @Test // the picker lists the synced commodities of each sell type; one added there is there the next time
    public void pickerQueriesAndAdds() {
        db.syncData(2);
        Stubs.until(() -> count("commodity where sid=2") >= 5);
        assertEquals("基础美甲 68.00;", listed("项目"));
        assertEquals("美甲5次卡 300.00;", listed("购买"));
        assertEquals("美甲会员卡 800.00;", listed("开卡"));
        assertEquals("护甲油 45.00;", listed("产品"));
        picker.get().findViewById(R.id.cashier_commodity_fab).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout form = (LinearLayout) shadowOf(d).getView();
        ((EditText) form.getChildAt(0)).setText("七天护甲精华");
        ((EditText) form.getChildAt(2)).setText("66");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Stubs.until(() -> ((ListView) picker.get().findViewById(R.id.cashier_commodity_list)).getAdapter().getCount() == 2);
        picker.destroy();
        assertEquals("护甲油 45.00;七天护甲精华 66;", listed("产品"));
    }
}
