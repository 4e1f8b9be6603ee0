package com.drabelio.stack.lite.aplog.core.logcat;

import android.text.TextUtils;
import android.util.Log;

import com.drabelio.stack.lite.aplog.BuildConfig;

/**
 * The log stack's own logcat output: errors always, verbose lines in debug builds only.
 */
public class TraceLogger {
    private static final String TAG = "aplog";

    public static void e(Throwable t) {
        // String.valueOf keeps a null throwable from breaking the message.
        Log.e(TAG, String.valueOf(t), t);
    }

    public static void v(String... parts) {
        // DEBUG is a compile-time constant, so release builds also skip the join.
        if (BuildConfig.DEBUG) {
            Log.v(TAG, TextUtils.join(" ", parts));
        }
    }
}
