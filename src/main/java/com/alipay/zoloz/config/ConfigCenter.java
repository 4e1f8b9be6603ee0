package com.alipay.zoloz.config;

import android.content.Context;

/**
 * The bio screens' configuration, given by the host: the app context, the upload server's RSA
 * public key (Base64 X.509) that blobs are sealed for, and the upload server's address.
 */
public class ConfigCenter {
    /**
     * Made eagerly, so getInstance never returns null. The getters give null until init runs.
     */
    private static final ConfigCenter INSTANCE = new ConfigCenter();

    /**
     * Volatile, so values set by init on one thread are seen on the upload thread, one field at a
     * time.
     */
    private volatile Context applicationContext;
    private volatile String rsaPublicKey;
    private volatile String uploadUrl;

    public static ConfigCenter getInstance() {
        return INSTANCE;
    }

    public void init(Context context, String rsaPublicKey, String uploadUrl) {
        // Only the application context is kept, so an activity passed here isn't held.
        this.applicationContext = context.getApplicationContext();
        this.rsaPublicKey = rsaPublicKey;
        this.uploadUrl = uploadUrl;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    public String getRSAPublicKey() {
        return rsaPublicKey;
    }

    public String getUploadUrl() {
        return uploadUrl;
    }
}
