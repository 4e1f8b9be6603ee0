/*
 * Static wrappers over android.util.Log. The message overloads pass text through String.valueOf,
 * so a null message logs as "null", and e(Throwable) uses the fixed "BioLog" tag.
 */
package com.alipay.mobile.security.bio.utils;

import android.util.Log;

/**
 * The bio framework's log, over android.util.Log under the caller's tag ("BioLog" for a bare
 * throwable).
 */
public class BioLog {
    private static final String TAG = "BioLog";

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void w(String tag, Throwable t) {
        Log.w(tag, t);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, Throwable t) {
        // The throwable's toString is the message line, with its stack trace logged after it.
        Log.e(tag, String.valueOf(t), t);
    }

    public static void e(Throwable t) {
        Log.e(TAG, String.valueOf(t), t);
    }
}
