package com.alipay.blueshield.legacy;

import android.content.Context;

/**
 * Creates and destroys instances of the trusted engine.
 */
public interface ITrustedEngineModule extends ITrustedModule {
    /** One engine instance: calls a function of its trusted app. */
    interface ITrustedEngine {
        <T> T invoke(String funcNameFilter, Class type, Object... args) throws TrustedException;
    }

    ITrustedEngine createEngine(Context context, String scardName, String aid) throws TrustedException;

    /**
     * The same as the three-argument form, plus an explicit heap size for the engine instance.
     */
    ITrustedEngine createEngine(Context context, String scardName, String aid, int heapSize) throws TrustedException;

    /**
     * Takes an instance from createEngine; after this the instance is no longer to be used.
     */
    boolean destroyEngine(ITrustedEngine instance) throws TrustedException;
}
