/*
 * Routes the host's pushed dynamic config into the SDK's stores. One shared listener ignores every
 * key but the dynamic config and parses its JSON object. It then sends each entry either to the
 * collectors' SharedPreferences or to the "switch" group of ConfigStore, where it overwrites any
 * value already held under that key.
 */
package com.alipay.alipaysecuritysdk.modules.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.alipaysecuritysdk.api.legacy.service.SyncService;
import com.alipay.alipaysecuritysdk.modules.y.CollectorConfigUpdater;
import com.alipay.alipaysecuritysdk.modules.y.ConfigStore;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;

import java.util.Map;

/**
 * The one listener that the SDK gives the host's sync and config services. The dynamic terminal
 * config ("terminal_dynamic_config", a JSON object) sets switches; its "vmCollectConfig" entry
 * goes to the data collectors.
 */
public class SyncListenerFactory {
    public static final String DYNAMIC_CONFIG = "terminal_dynamic_config";

    private static final SyncService.SyncListener LISTENER = new SyncService.SyncListener() {
        @Override
        public void onSyncData(String key, String data) {
            // Other keys and a null or empty payload return without any log, so only the dynamic
            // config is ever parsed here.
            if (!DYNAMIC_CONFIG.equals(key) || data == null || data.isEmpty()) {
                return;
            }
            try {
                JSONObject config = JSON.parseObject(data);
                // Each top-level entry is stored on its own with its value as text, e.g.
                // {"debug":true} puts "true" under switch key "debug".
                for (Map.Entry<String, Object> entry : config.entrySet()) {
                    if ("vmCollectConfig".equals(entry.getKey())) {
                        // With no SDK context yet, CollectorConfigUpdater stores nothing, so the
                        // collector config is lost rather than kept for later.
                        CollectorConfigUpdater.update(UserIdStore.getInstance().context, String.valueOf(entry.getValue()));
                    } else {
                        ConfigStore.put("switch", entry.getKey(), String.valueOf(entry.getValue()));
                    }
                }
            } catch (Exception e) {
                // A payload that is not a JSON object ends here; entries stored before the failure
                // stay stored.
                Logger.warn("SEC_SDK-sync", "bad " + DYNAMIC_CONFIG + ": " + e);
            }
        }
    };

    public static SyncService.SyncListener getListener() {
        return LISTENER;
    }
}
