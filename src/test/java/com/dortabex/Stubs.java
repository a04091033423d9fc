package com.dortabex;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import server.StubServer;

/** Starts the stand-in server once per JVM, points the app's settings at it, and waits for replies. */
public class Stubs {
    public static String url;

    public static void start() {
        url = System.getProperty("wgj.api");
        // Once the property is set, either from outside or by an earlier call, that URL is reused,
        // so the server starts only once per JVM.
        if (url != null) return;
        url = StubServer.start(0).url();
        for (String key : new String[]{"wgj.api", "wgj.weixin", "wgj.qiniu", "wgj.images", "wgj.mp"}) System.setProperty(key, url);
        System.setProperty("wgj.update", url + "V/Merchant/Android");
    }

    /** Runs the main looper until the condition holds (replies of the server arrive there). */
    public static void until(BooleanSupplier condition) {
        // Gives up after ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Server replies are posted to the main looper. Without this idle the condition could
            // never become true.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
