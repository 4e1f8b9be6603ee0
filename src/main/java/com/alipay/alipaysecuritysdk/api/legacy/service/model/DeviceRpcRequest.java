/*
 * Carries the fields of one device-data report. Every field is public and starts null, and each
 * setter only assigns its field, so a caller may set fields directly or through the setters. Any
 * field left alone is sent as null.
 */
package com.alipay.alipaysecuritysdk.api.legacy.service.model;

import java.util.Map;

/**
 * A device-data report to the token gateway.
 */
public class DeviceRpcRequest {
    public String os;
    public String rpcVersion;
    public String token;
    public String apdid;
    public String priApdid;
    public String lastTime;
    public String umidToken;
    public String dynamicKey;
    public Map<String, String> dataMap;

    public void setOs(String os) {
        this.os = os;
    }

    public void setRpcVersion(String rpcVersion) {
        this.rpcVersion = rpcVersion;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setApdid(String apdid) {
        this.apdid = apdid;
    }

    public void setPriApdid(String priApdid) {
        this.priApdid = priApdid;
    }

    public void setLastTime(String lastTime) {
        this.lastTime = lastTime;
    }

    public void setUmidToken(String umidToken) {
        this.umidToken = umidToken;
    }

    public void setDynamicKey(String dynamicKey) {
        this.dynamicKey = dynamicKey;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show in the request.
     */
    public void setDataMap(Map<String, String> dataMap) {
        this.dataMap = dataMap;
    }
}
