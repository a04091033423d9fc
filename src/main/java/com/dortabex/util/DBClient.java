/*
 * Shares one DBService between all DBClient instances through static fields and counts the
 * instances holding it. The open flag makes each instance count once, however often it calls
 * getDB, and closeDB closes the database when the count falls to zero.
 */
package com.dortabex.util;

import android.content.Context;

import com.dortabex.service.DBService;

/**
 * 同一个应用的各页面共用一个 DBService，最后一个页面关闭时关库
 */
public class DBClient {
    private static DBService db;
    private static Context app;
    private static int clients = 0;
    private boolean open = false;

    public interface DBhandler {
        void getDB(DBService db);
    }

    public void getDB(Context context, DBhandler handler) {
        if (db == null || app != context.getApplicationContext()) {
            app = context.getApplicationContext();
            db = new DBService(app);
            clients = 0;
        }
        if (!open) clients++;
        open = true;
        handler.getDB(db);
    }

    public void closeDB(Context context) {
        if (open && --clients == 0) {
            db.close();
            db = null;
        }
        open = false;
    }
}
