/*
 * refreshConfigDataFromRpc puts a task on TaskExecutor. The task reads the app's last refresh
 * time, calls refresh when forced, first or stale, and then calls fireUpdated on the singleton.
 * refresh resolves the RPC service and gateway, inits the service with the app's tags as headers,
 * asks for the config, copies each returned entry into ConfigStore and records the time. Listeners
 * join through addConfigUpdatedListener on the same instance.
 */
package com.alipay.alipaysecuritysdk.common.legacy.config;

import android.content.Context;

import com.alipay.alipaysecuritysdk.api.legacy.service.RPCService;
import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigResult;
import com.alipay.alipaysecuritysdk.modules.core.ConfigUpdateListener;
import com.alipay.alipaysecuritysdk.modules.y.ConfigStore;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.TaskExecutor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Refreshes the switches from the gateway's config call into the "switch" group that GlobalConfig
 * reads. A refresh runs in the background, at most once per "rpc_config_timeout" ms for an app
 * unless forced; after it, reached or not, each waiting listener is told once and dropped.
 */
public class ConfigManager {
    private static final String TAG = "SEC_SDK-config";
    private static final ConfigManager INSTANCE = new ConfigManager();
    /**
     * Per-app time of the last successful refresh. Every task thread shares it, hence a concurrent
     * map.
     */
    private static final Map<String, Long> LAST_REFRESH = new ConcurrentHashMap<String, Long>();

    /**
     * Copy-on-write, so fireUpdated can remove listeners while iterating over a snapshot.
     */
    private final List<ConfigUpdateListener> listeners = new CopyOnWriteArrayList<ConfigUpdateListener>();

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void addConfigUpdatedListener(ConfigUpdateListener listener) {
        listeners.add(listener);
    }

    public static void refreshConfigDataFromRpc(final Context context, final String appName, final boolean force) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Long last = LAST_REFRESH.get(appName);
                    // Default 3600000 ms, one hour: after a refresh at time t, a call at t +
                    // 1800000 is skipped and one at t + 3600000 runs.
                    int timeout = GlobalConfig.getGlobalSwitchInt("rpc_config_timeout", 3600000);
                    if (force || last == null || System.currentTimeMillis() - last >= timeout) {
                        refresh(context, appName);
                    }
                } catch (Throwable e) {
                    Logger.error(TAG, "config refresh failed for " + appName, e);
                } finally {
                    // In finally, so waiters are told even when the refresh was skipped, returned
                    // early or threw.
                    INSTANCE.fireUpdated();
                }
            }
        });
    }

    private static void refresh(Context context, String appName) throws Exception {
        RPCService rpcService = (RPCService) ServiceManager.getService(appName, ServiceManager.TYPE_SERVICE_RPC);
        String gateway = Configuration.gatewayOf(appName);
        // Nothing is recorded on this path, so the next call tries again regardless of the
        // timeout.
        if (rpcService == null || gateway == null || gateway.isEmpty()) {
            Logger.warn(TAG, "no rpc service or gateway for " + appName);
            return;
        }
        Configuration configuration = GlobalConfig.getConfiguration(appName);
        Map<String, String> headers = new HashMap<String, String>();
        if (configuration != null) {
            // The tags are copied into a fresh map, so the service never holds the configuration's
            // own map.
            headers.putAll(configuration.tags);
        }
        rpcService.initConfigReportService(context, gateway, headers);
        DeviceConfigRequest request = new DeviceConfigRequest();
        request.appName = appName;
        request.os = "android";
        DeviceConfigResult result = rpcService.updateConfigData(request);
        // A null or unsuccessful answer leaves the stored switches and the last refresh time
        // unchanged.
        if (result == null || !result.success) {
            Logger.warn(TAG, "config refresh refused: " + (result == null ? null : result.resultCode));
            return;
        }
        if (result.configData != null) {
            for (Map.Entry<String, String> entry : result.configData.entrySet()) {
                // Each returned key overwrites its stored value; this loop leaves keys absent from
                // the answer untouched.
                ConfigStore.put("switch", entry.getKey(), entry.getValue());
            }
        }
        LAST_REFRESH.put(appName, System.currentTimeMillis());
    }

    private void fireUpdated() {
        for (ConfigUpdateListener listener : listeners) {
            // remove succeeds for only one caller, so concurrent fireUpdated runs tell each
            // listener once. Listeners added during the loop are not in the snapshot and wait for
            // the next refresh.
            if (listeners.remove(listener)) {
                listener.onConigUpdated();
            }
        }
    }
}
