package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model;

/**
 * The gateway's answer to a behaviour upload.
 */
public class BehaviorPbResultPB {
    /**
     * convertBehaviorResult copies both fields as they are.
     */
    public boolean success;
    public String resultCode;
}
