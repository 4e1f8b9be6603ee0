/*
 * Tells whether the host app is built debuggable, from its application info flags.
 */
package com.alipay.zoloz.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts of the host app.
 */
public class AppUtils {
    public static boolean isDebug(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
