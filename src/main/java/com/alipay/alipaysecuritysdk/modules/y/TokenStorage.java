package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;

/**
 * The last token of each app with the bug-track flag that was in force when it was saved, in
 * SharedPreferences.
 */
public class TokenStorage {
    private static final String PREFS = "apdid_tokens";

    public static void saveTokens(Context context, String appName, String token, boolean bugTrack) {
        // Token and flag are written in one edit, so they are applied together. A null token is
        // stored as "".
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(appName, token == null ? "" : token)
                .putBoolean(appName + "_bugTrack", bugTrack)
                .apply();
    }
}
