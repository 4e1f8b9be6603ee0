package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model;

import java.util.Map;

/**
 * The wire form of a device-data report (and of config and security-info reports, under
 * their own data).
 */
public class ReportRequest {
    public String os;
    public String apdid;
    public String priApdid;
    public String token;
    public String umidToken;
    public String dynamicKey;
    public String lastTime;
    public String rpcVersion;
    /**
     * For config and security-info reports, this map also holds appName and reportType.
     */
    public Map<String, String> dataMap;
}
