/*
 * Gives the utdid saved in preferences. On the first call it makes a random UUID (with dashes),
 * saves it and gives it; because the method is synchronized, concurrent first calls in one process
 * save one value.
 */
package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device's utdid: made once and kept in SharedPreferences.
 */
public class UtdidProvider {
    public static synchronized String getUtdid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("apdid_utdid", Context.MODE_PRIVATE);
        String utdid = prefs.getString("utdid", "");
        if (utdid.isEmpty()) {
            utdid = UUID.randomUUID().toString();
            prefs.edit().putString("utdid", utdid).apply();
        }
        return utdid;
    }
}
