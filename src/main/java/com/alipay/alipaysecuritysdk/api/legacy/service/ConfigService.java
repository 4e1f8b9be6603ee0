package com.alipay.alipaysecuritysdk.api.legacy.service;

/**
 * The host's configuration service: switch values by key, and change listeners.
 */
public interface ConfigService {
    String getConfig(String key);

    /**
     * The listener is registered for one key only.
     */
    void addConfigChangeListener(String key, SyncService.SyncListener listener);
}
