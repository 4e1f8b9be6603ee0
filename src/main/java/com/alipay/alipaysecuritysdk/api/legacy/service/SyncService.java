package com.alipay.alipaysecuritysdk.api.legacy.service;

/**
 * The host's data sync channel, told of the app's resume and stop.
 */
public interface SyncService {
    /** Receives the data that a sync or configuration change delivers under a key. */
    interface SyncListener {
        /**
         * ServiceStarter also calls this directly, with config the host already held, not only on
         * a sync event.
         */
        void onSyncData(String key, String data);
    }

    void addListener(SyncListener listener);

    void registerBiz();

    void onResume();

    void onStop();
}
