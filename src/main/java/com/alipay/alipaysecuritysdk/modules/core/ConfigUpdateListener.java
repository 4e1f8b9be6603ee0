package com.alipay.alipaysecuritysdk.modules.core;

/**
 * Told once, after the next refresh of the server configuration, whether or not it succeeded.
 */
public interface ConfigUpdateListener {
    /**
     * Called on the background thread that ran the refresh, not the main thread.
     */
    void onConigUpdated();
}
