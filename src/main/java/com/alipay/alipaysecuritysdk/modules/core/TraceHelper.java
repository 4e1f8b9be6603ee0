package com.alipay.alipaysecuritysdk.modules.core;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.y.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Timing traces of the SDK's steps: begin and end of a trace id log the time between them. Tracing
 * is enabled once init has been given the app's context.
 */
public class TraceHelper {
    private static final String TAG = "SEC_SDK-trace";
    private static final TraceHelper INSTANCE = new TraceHelper();
    private static final Map<String, Long> STARTS = new ConcurrentHashMap<>();
    private static volatile String appInfo;

    public static TraceHelper getInstance() {
        return INSTANCE;
    }

    public static void init(Context context, String info) {
        // A null context leaves tracing disabled even when info is given.
        appInfo = context == null ? null : info;
    }

    public static boolean isEnabled() {
        return appInfo != null;
    }

    public static void mark() {
        Logger.log(TAG, appInfo + " mark " + System.currentTimeMillis());
    }

    public static void begin(String id) {
        // Beginning an id again restarts its timer.
        STARTS.put(id, System.currentTimeMillis());
    }

    public static void end(String id) {
        // Removed on end, so each begin is logged at most once, and an end without a begin logs
        // nothing.
        Long start = STARTS.remove(id);
        if (start != null) {
            Logger.log(TAG, appInfo + " " + id + " " + (System.currentTimeMillis() - start) + " ms");
        }
    }
}
