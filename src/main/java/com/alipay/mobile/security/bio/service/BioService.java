package com.alipay.mobile.security.bio.service;

import android.content.Context;

/**
 * A service of the bio framework, created by BioServiceManager, which hands itself to onCreate.
 */
public abstract class BioService {
    protected BioServiceManager mBioServiceManager;
    protected Context mContext;

    /**
     * Called once by BioServiceManager right after construction, before the service is stored and
     * can be looked up.
     */
    public void onCreate(BioServiceManager bioServiceManager) {
        mBioServiceManager = bioServiceManager;
        mContext = bioServiceManager.getBioApplicationContext();
    }
}
