/*
 * Persists one ApdidModel per app name as fastjson text in a private SharedPreferences file, keyed
 * by the app name. Saves use apply, so they are written to disk in the background while later
 * reads in the process see the new value.
 */
package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;

import com.alibaba.fastjson.JSON;

/**
 * The stored ApdidModel of each app, as JSON in SharedPreferences ("v4"). clearLegacy drops what an
 * app has left in the earlier store.
 */
public class LocalStorage {
    private static final String PREFS = "apdid_model_v4";
    private static final String LEGACY_PREFS = "apdid_model";

    public static ApdidModel loadModel(Context context, String appName) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(appName, null);
        // A missing or empty entry gives null rather than an empty model, so callers must check
        // for it.
        return StringUtils.isEmpty(json) ? null : JSON.parseObject(json, ApdidModel.class);
    }

    public static void saveModel(Context context, ApdidModel model, String appName) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(appName, JSON.toJSONString(model)).apply();
    }

    public static void clear(Context context) {
        // Drops the stored models of every app, not just one.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }

    public static void clearLegacy(Context context, String appName) {
        // Removes only this app's entry from the earlier file; other apps' legacy entries stay.
        context.getSharedPreferences(LEGACY_PREFS, Context.MODE_PRIVATE).edit().remove(appName).apply();
    }
}
