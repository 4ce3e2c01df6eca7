package com.evberel.handler;

import com.evberel.changelog.ChangeLog;

public class ChangeLogHandler {

    private static ChangeLog sChangeLog;

    public static void showChangeLog() {
        if (sChangeLog == null) {
            sChangeLog = new ChangeLog();
        }
        sChangeLog.getFullLogDialog().show();
    }

    public static void onDestroy() {
        sChangeLog = null;
    }

    public static native char h(int index);

    static {
        System.loadLibrary("bd1ee");
    }
}
