package com.alipay.alipaysecuritysdk.api.legacy.service;

/**
 * The host's foreground/background state.
 */
public interface FgBgService {
    /**
     * True while the host app runs in the background.
     */
    boolean isBackgroundRunning();
}
