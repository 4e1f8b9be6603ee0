/*
 * Lazily builds one shared CryptoInstance from a 128-bit AES key kept Base64-encoded in
 * SharedPreferences, making and storing the key on first use. A released instance is rebuilt from
 * the same stored key, so data encrypted before a release can still be decrypted.
 */
package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

/**
 * Holds the process's dynamic crypto instance, keyed by the install's key (made once and kept in
 * SharedPreferences). null while the SDK has no context.
 */
public class CryptoManager {
    private static final CryptoManager INSTANCE = new CryptoManager();
    private CryptoInstance instance;

    public static CryptoManager getInstance() {
        return INSTANCE;
    }

    /**
     * Synchronized so that two concurrent first calls cannot each make a key and store different
     * ones.
     */
    public synchronized CryptoInstance getCryptoInstance() {
        Context context = UserIdStore.getInstance().context;
        if (context == null) {
            return null;
        }
        if (instance == null || instance.isReleased()) {
            SharedPreferences prefs = context.getSharedPreferences("sec_dynamic_crypto", Context.MODE_PRIVATE);
            String key = prefs.getString("key", "");
            if (key.isEmpty()) {
                byte[] bytes = new byte[16];
                new SecureRandom().nextBytes(bytes);
                key = Base64.encodeToString(bytes, Base64.NO_WRAP);
                prefs.edit().putString("key", key).apply();
            }
            instance = new CryptoInstance(Base64.decode(key, Base64.NO_WRAP));
        }
        return instance;
    }
}
