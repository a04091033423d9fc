// Stand-in for the Bugsnag Android SDK (com.bugsnag.android), which no registry serves:
// lets the caller look at a report before it is sent, and drop it.
package com.bugsnag.android;

public interface Callback {
    /** Return false to drop the report. */
    boolean beforeNotify(String name, String message, StackTraceElement[] stacktrace);
}
