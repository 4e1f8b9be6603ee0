package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

/**
 * The install's client key, kept in SharedPreferences: made locally on the first refresh, replaced
 * by the "clientKey" that a server result carries.
 */
public class ClientKeyProvider {
    private static final String PREFS = "apdid_client_key";
    private static final String KEY = "clientKey";

    /**
     * A null context or a missing key reads "", the same value that refresh treats as no key.
     */
    public static String getClientKey(Context context) {
        return context == null ? "" : prefs(context).getString(KEY, "");
    }

    /** Makes a client key when the install has none yet. */
    public void refresh() {
        Context context = UserIdStore.getInstance().context;
        if (context != null && getClientKey(context).isEmpty()) {
            // 32 hex characters, a random UUID without its four dashes. apply writes in the
            // background, but getClientKey sees the value at once in this process.
            prefs(context).edit().putString(KEY, UUID.randomUUID().toString().replace("-", "")).apply();
        }
    }

    /** Keeps the client key of a server result (its JSON text), when it has one. */
    public void save(String appName, String resultJson) {
        Context context = UserIdStore.getInstance().context;
        // An empty text is ignored. A text that is not a JSON object throws out of save.
        JSONObject result = StringUtils.isEmpty(resultJson) ? null : JSON.parseObject(resultJson);
        String key = result == null ? null : result.getString(KEY);
        // A result without a non-empty key keeps the current one.
        if (context != null && StringUtils.isNotEmpty(key)) {
            prefs(context).edit().putString(KEY, key).apply();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
