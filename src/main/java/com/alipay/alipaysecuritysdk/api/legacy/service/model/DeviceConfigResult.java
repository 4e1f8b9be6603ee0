package com.alipay.alipaysecuritysdk.api.legacy.service.model;

import java.util.Map;

/**
 * The gateway's answer to a config request: the switches by key.
 */
public class DeviceConfigResult {
    public boolean success;
    public String resultCode;
    /**
     * May be null even on success; ConfigManager then stores no switches.
     */
    public Map<String, String> configData;
}
