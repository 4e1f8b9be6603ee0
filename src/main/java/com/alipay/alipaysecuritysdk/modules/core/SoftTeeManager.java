package com.alipay.alipaysecuritysdk.modules.core;

import android.content.Context;

/**
 * Holds the context that the soft TEE was started with.
 */
public class SoftTeeManager {
    private static final SoftTeeManager INSTANCE = new SoftTeeManager();

    /**
     * Volatile, so a context set on one thread is seen by readers on other threads.
     */
    public volatile Context context;

    public static SoftTeeManager getInstance() {
        return INSTANCE;
    }
}
