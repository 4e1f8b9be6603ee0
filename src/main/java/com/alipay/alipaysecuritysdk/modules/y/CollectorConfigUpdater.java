package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;

/**
 * Keeps the collectors' configuration that the server sends, in SharedPreferences.
 */
public class CollectorConfigUpdater {
    /**
     * Without a context the config is dropped. Otherwise it replaces the last one kept.
     */
    public static void update(Context context, String config) {
        if (context != null) {
            context.getSharedPreferences("apdid_collector", Context.MODE_PRIVATE).edit()
                    .putString("config", config).apply();
        }
    }
}
