package com.alipay.alipaysecuritysdk.api.legacy.service.model;

/**
 * The gateway's answer to a behaviour upload.
 */
public class BehaviorResult {
    public boolean success;
    /**
     * Explains the outcome, chiefly when success is false.
     */
    public String resultCode;
}
