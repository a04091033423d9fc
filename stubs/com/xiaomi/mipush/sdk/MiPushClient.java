// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), which no registry serves:
// logs the app id the app registered for push with.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public final class MiPushClient {
    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        Log.i("MiPushClient", "push registered for app " + appId);
    }
}
