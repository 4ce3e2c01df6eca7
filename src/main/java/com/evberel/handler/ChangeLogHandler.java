/*
 * Shows the full change log dialog, building one ChangeLog on first use and reusing it until
 * onDestroy drops it. The class also loads a native library in its static initializer, so it fails
 * to initialize if that library cannot be loaded.
 */
package com.evberel.handler;

import android.content.Context;

import com.evberel.changelog.ChangeLog;

public class ChangeLogHandler {

    private static ChangeLog sChangeLog;

    public static void showChangeLog(Context activity) {
        if (sChangeLog == null) {
            sChangeLog = new ChangeLog();
        }
        sChangeLog.getFullLogDialog(activity).show();
    }

    public static void onDestroy() {
        sChangeLog = null;
    }

    public static native char h(int index);

    static {
        System.loadLibrary("bd1ee");
    }

    // Decoder helpers (see the README, hidden strings): they decode nothing and hand back the value unchanged.

    public static char mapChar(char value) {
        return value;
    }

    public static char mapKeyChar(char value) {
        return value;
    }

    public static char decodeTableChar(char value) {
        return value;
    }
}
