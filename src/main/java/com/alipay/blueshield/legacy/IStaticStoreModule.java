package com.alipay.blueshield.legacy;

/**
 * Reads values of the engine's static store.
 */
public interface IStaticStoreModule extends ITrustedModule {
    /**
     * Read only: this module offers no way to write the store.
     */
    String getCustomData(String key, String extra);
}
