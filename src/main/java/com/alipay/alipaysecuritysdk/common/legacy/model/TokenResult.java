package com.alipay.alipaysecuritysdk.common.legacy.model;

/**
 * The device token of an app with its device id, client key and umid token.
 */
public class TokenResult {
    /**
     * Plain fields, all null until set.
     */
    public String apdidToken;
    public String apdid;
    public String clientKey;
    public String umidToken;
}
