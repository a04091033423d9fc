// Stand-in for the Bugsnag Android SDK (com.bugsnag.android), which no registry serves:
// "sends" an error report by writing it to the Android log (tag "Bugsnag").
package com.bugsnag.android;

import android.util.Log;

public final class Bugsnag {
    private static final String TAG = "Bugsnag";

    private Bugsnag() {
    }

    public static void notify(String name, String message, StackTraceElement[] stacktrace, Callback callback) {
        if (callback != null && !callback.beforeNotify(name, message, stacktrace)) {
            return;
        }
        StringBuilder report = new StringBuilder();
        report.append(name).append(": ").append(message);
        if (stacktrace != null) {
            for (StackTraceElement e : stacktrace) {
                report.append("\n\tat ").append(e);
            }
        }
        Log.e(TAG, report.toString());
    }
}
