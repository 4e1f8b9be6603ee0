package com.alipay.blueshield.legacy;

import android.content.Context;

/**
 * The life cycle of a trusted-terminal module: initialize gives 0 when the module is ready.
 */
public interface ITrustedModule {
    /**
     * Any result other than 0 means the module is not ready to use.
     */
    int initialize(Context context);

    int finitialize();
}
