/*
 * Replacement for the NoHttp library (com.yolanda.nohttp), which no package registry serves.
 * Written from this app's calls to it, with only the members the app calls.
 */
package com.yolanda.nohttp;

import android.util.Log;

/**
 * 日志，写到 android.util.Log。
 */
public class Logger {

    private static final String TAG = "NoHttp";

    public static void i(String msg) {
        // Log refuses a null message, and callers pass getMessage() results that may be null.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
