package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model;

import java.util.Map;

/**
 * The config endpoint's answer: the switches by key.
 */
public class EdgeConfigResult {
    public boolean success;
    public String resultCode;
    /**
     * Becomes DeviceConfigResult.configData as the same map, not a copy.
     */
    public Map<String, String> configData;
}
