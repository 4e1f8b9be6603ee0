package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * SharedPreferences for the tokens that outlive the memory cache: the last server token of each
 * app ("token_" + app) and the locally made degrade token ("degrade_" + app). cleanup drops the
 * degrade tokens of the apps that have a server token.
 */
public class DegradeStorage {
    private static final String PREFS = "apdid_degrade";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void saveToken(Context context, String appName, String token) {
        // null is stored as "", which is also what loadToken gives for an app never saved.
        prefs(context).edit().putString("token_" + appName, token == null ? "" : token).apply();
    }

    public static String loadToken(Context context, String appName) {
        return prefs(context).getString("token_" + appName, "");
    }

    public static String readDegradeToken(Context context, String appName) {
        return prefs(context).getString("degrade_" + appName, "");
    }

    public static void writeDegradeToken(Context context, String appName, String token) {
        prefs(context).edit().putString("degrade_" + appName, token).apply();
    }

    public static void cleanup(Context context) {
        SharedPreferences.Editor editor = prefs(context).edit();
        // One editor, applied once after the scan, so all removals land together.
        for (Map.Entry<String, ?> entry : prefs(context).getAll().entrySet()) {
            String key = entry.getKey();
            // Only a non-empty server token drops the app's degrade token; for example, "token_a"
            // = "x" removes "degrade_a". The cast holds because this class writes only strings.
            if (key.startsWith("token_") && StringUtils.isNotEmpty((String) entry.getValue())) {
                editor.remove("degrade_" + key.substring("token_".length()));
            }
        }
        editor.apply();
    }

    public static void clear(Context context) {
        // Drops the server tokens and the degrade tokens of every app.
        prefs(context).edit().clear().apply();
    }
}
