/*
 * Keeps a local SQLite copy of each store's users and commodities, both tagged with the store id
 * sid. The query, insert and update wrappers open the helper's database on demand. syncData
 * replaces one store's rows with the server's in a single transaction.
 */
package com.dortabex.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dortabex.util.API;
import com.dortabex.util.D;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 本地数据库：门店的用户(会员、员工)与商品
 */
public class DBService extends SQLiteOpenHelper {
    private static final String TAG = "DBService";
    /**
     * Each name is also read as a key of the sync reply, so the reply must hold an array for every
     * table.
     */
    private static final String[] TABLES = {"users", "commodity"};

    public DBService(Context context) {
        super(context, "wgj.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table users (uid integer primary key, sid integer, role integer, real_name text, phone_number text)");
        db.execSQL("create table commodity (snid integer primary key, sid integer, sell_type_id integer, commodity text, unit_price text, frequency integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public Cursor rawQuery(String sql, String[] args) {
        return getReadableDatabase().rawQuery(sql, args);
    }

    public long insert(String table, ContentValues values) {
        return getWritableDatabase().insert(table, null, values);
    }

    public int update(String table, ContentValues values, String where, String[] args) {
        return getWritableDatabase().update(table, values, where, args);
    }

    // 从服务器取门店的用户与商品，替换本地这家门店的数据
    public void syncData(final int sid) {
        API.GET("Api/Sync/" + sid, new API.APIResponse() {
            @Override
            public void onData(boolean status, D.AjaxResponse ar) {
                // ar is null whenever status is false, hence the order of the checks; either
                // failure leaves local data untouched.
                if (!status || !ar.status) {
                    Log.i(TAG, "sync " + sid + " failed");
                    return;
                }
                SQLiteDatabase db = getWritableDatabase();
                db.beginTransaction();
                try {
                    JSONObject data = new JSONObject(ar.data);
                    // A missing or malformed array throws before setTransactionSuccessful, so
                    // endTransaction rolls back the deletes as well and the old rows stay.
                    for (String table : TABLES) {
                        db.delete(table, "sid=?", new String[]{sid + ""});
                        JSONArray rows = data.getJSONArray(table);
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) {
                                String k = keys.next();
                                // Values are stored as strings; SQLite column affinity turns
                                // numeric text into integers in the integer columns.
                                values.put(k, row.getString(k));
                            }
                            // replace overwrites a row whose uid or snid already exists, even
                            // under another sid, instead of failing on the primary key.
                            db.replace(table, null, values);
                        }
                    }
                    db.setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    db.endTransaction();
                }
            }
        });
    }
}
