// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk), which no registry serves:
// records the app id / key the app registered for push with.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public final class MiPushClient {
    private static String registeredAppId;
    private static String registeredAppKey;

    private MiPushClient() {
    }

    public static synchronized void registerPush(Context context, String appId, String appKey) {
        if (context == null || appId == null || appId.isEmpty() || appKey == null || appKey.isEmpty()) {
            Log.w("MiPushClient", "registerPush ignored: context, app id and app key are required");
            return;
        }
        registeredAppId = appId;
        registeredAppKey = appKey;
    }

    /** App id passed to the last successful registerPush, or null. */
    public static synchronized String getRegisteredAppId() {
        return registeredAppId;
    }

    public static synchronized String getRegisteredAppKey() {
        return registeredAppKey;
    }
}
