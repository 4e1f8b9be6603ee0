package com.alipay.alipaysecuritysdk.modules.core;

import android.content.Context;

/**
 * Reads one value of a SharedPreferences file.
 */
public class PrefUtil {
    public static String getString(Context context, String file, String key, String def) {
        // A missing file or key gives def.
        return context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, def);
    }
}
