package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model;

/**
 * The wire form of a behaviour upload.
 */
public class BehaviorPbRequestPB {
    /**
     * convertBehaviorRequest copies both fields unchanged from a BehaviorRequest.
     */
    public String appName;
    public String data;
}
