package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The umid token of the install: made by init and kept in SharedPreferences; "" before init.
 */
public class UmidProvider {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("apdid_umid", Context.MODE_PRIVATE);
    }

    /**
     * synchronized so two concurrent first calls cannot both make a token; the check and the write
     * happen under one lock.
     */
    public static synchronized void init(Context context) {
        if (getUmidToken(context).isEmpty()) {
            // A random UUID without hyphens: 32 hex characters.
            prefs(context).edit().putString("umid", UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    public static String getUmidToken(Context context) {
        return prefs(context).getString("umid", "");
    }
}
