/*
 * Maps the SDK's log calls onto fixed android.util.Log levels: log is debug, info and warn keep
 * their names, and error, logError and logException all log at error level. The three extra error
 * names add nothing of their own but forward to error.
 */
package com.alipay.alipaysecuritysdk.modules.y;

import android.util.Log;

/**
 * The security SDK's one logger, over android.util.Log. A null message is logged as "null".
 */
public class Logger {
    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, Throwable t) {
        // The throwable's toString is the message and its stack trace is appended, so a null
        // throwable logs "null" with no trace.
        Log.d(tag, String.valueOf(t), t);
    }

    public static void log(String tag, String msg, Throwable t) {
        Log.d(tag, String.valueOf(msg), t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, String.valueOf(t), t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void logError(String tag, String msg) {
        error(tag, msg);
    }

    public static void logError(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        error(tag, msg, t);
    }
}
