// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves:
// records that push was initialised and with which application.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private Context appContext;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        Context app = context.getApplicationContext();
        appContext = app != null ? app : context;
    }

    public synchronized boolean isInitialized() {
        return appContext != null;
    }

    /** Package name of the app that initialised push, or null. */
    public synchronized String getInitializedPackage() {
        return appContext == null ? null : appContext.getPackageName();
    }
}
