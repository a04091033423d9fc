// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves:
// logs that push was initialised and for which application.
package com.igexin.sdk;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        Log.i("PushManager", "push initialised for " + context.getPackageName());
    }
}
