/*
 * Checks that MainActivity's start-up sync rewrites the users rows for the current shop and leaves
 * other shops' rows alone. Setup seeds one boss shop with sid 2 and opens the local database
 * through DBClient's callback.
 */
package com.dortabex.service;

import static org.junit.Assert.*;

import android.content.*;
import android.database.Cursor;

import com.dortabex.Stubs;
import com.dortabex.util.DBClient;
import com.dortabex.wgj.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class DBServiceTest {
    private Context app;
    private DBService db;

    @Before
    public void setUp() {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("com.dortabex.wgj.shop", 0).edit().putString("shops", "[{sid:2,uid:2,role:1,shopname:'丽人美甲工作室',coordinate:'31.2,121.4'}]").commit();
        new DBClient().getDB(app, d -> db = d);
    }

    private int count(String where) {
        // Takes a table name plus an optional where clause; try-with-resources closes the cursor
        // after counting.
        try (Cursor c = db.rawQuery("select * from " + where, null)) {
            return c.getCount();
        }
    }

    @Test // MainActivity's sync replaces the shop's rows and leaves other shops' alone
    public void syncReplacesShopRows() {
        ContentValues stale = new ContentValues();
        stale.put("uid", 999); stale.put("sid", 2); stale.put("role", 3); stale.put("phone_number", "13800000099");
        db.insert("users", stale);
        // The same ContentValues is reused with only uid and sid changed, so this row belongs to
        // shop 9 and must survive the sync.
        stale.put("uid", 998); stale.put("sid", 9);
        db.insert("users", stale);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waits until at least five commodity rows for shop 2 have arrived from the server, then
        // checks the users table.
        Stubs.until(() -> count("commodity where sid=2") >= 5);
        assertEquals(1, count("users where uid=17"));
        assertEquals(0, count("users where uid=999"));
        assertEquals(1, count("users where uid=998"));
    }
}
