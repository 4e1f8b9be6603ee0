package com.alipay.alipaysecuritysdk.modules.internal;

import com.alipay.alipaysecuritysdk.api.legacy.service.ConfigService;
import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;

/**
 * Runs after the SDK's listeners are registered: applies the dynamic terminal config that the
 * host's config service already holds, which no change event will bring.
 */
public class ServiceStarter {
    public static void start() {
        // Looked up under "public". If no config service is registered there, no start-up config
        // is applied.
        ConfigService configService = (ConfigService) ServiceManager.getService("public", ServiceManager.TYPE_SERVICE_CONFIG);
        if (configService != null) {
            String config = configService.getConfig(SyncListenerFactory.DYNAMIC_CONFIG);
            SyncListenerFactory.getListener().onSyncData(SyncListenerFactory.DYNAMIC_CONFIG, config);
        }
    }
}
