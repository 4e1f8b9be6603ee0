package com.alipay.alipaysecuritysdk.api.legacy.service.model;

import java.util.Map;

/**
 * A request for an app's switches (config), or a security-info upload (its data).
 */
public class DeviceConfigRequest {
    public String appName;
    public String os;
    /**
     * Left null for a switches request: ConfigManager sets only appName and os.
     */
    public Map<String, String> data;
}
