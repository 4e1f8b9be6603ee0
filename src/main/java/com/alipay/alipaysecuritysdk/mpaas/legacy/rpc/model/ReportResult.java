package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model;

import java.util.Map;

/**
 * The wire form of the gateway's answer to a report. resultCode "3" means the appName or appKey
 * was refused.
 */
public class ReportResult {
    public boolean success;
    /**
     * Only matters when success is false; ConvertUtil maps "3" to status 3.
     */
    public String resultCode;
    public String token;
    public String apdid;
    public String lastTime;
    public String dynamicKey;
    public String timeInterval;
    public String webRtcUrl;
    public String apseDegrade;
    public boolean bugTrackSwitch;
    public Map<String, String> resultData;
}
