/*
 * Holds the fields of one report answer, read through plain getters that return them as stored.
 * Only resultData has a starting value, an empty map, and getResultDataToJson serialises it with
 * fastjson, giving "{}" while nothing has been put.
 */
package com.alipay.alipaysecuritysdk.api.legacy.service.model;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * The token gateway's answer to a device-data report. status: 1 ok, 2 network failure, 3 appName
 * or appKey refused.
 */
public class DeviceRpcResponse {
    /**
     * Stays 0, none of the documented codes, until something sets it.
     */
    public int status;
    public String token;
    public String apdid;
    public String lastTime;
    public String dynamicKey;
    public String timeInterval;
    public String webRtcUrl;
    public String apseDegrade;
    public boolean bugTrackSwitch;
    public Map<String, String> resultData = new HashMap<String, String>();

    public int getStatus() {
        return status;
    }

    public String getToken() {
        return token;
    }

    public String getApdid() {
        return apdid;
    }

    public String getLastTime() {
        return lastTime;
    }

    public String getDynamicKey() {
        return dynamicKey;
    }

    public String getTimeInterval() {
        return timeInterval;
    }

    public String getWebRtcUrl() {
        return webRtcUrl;
    }

    public String getApseDegrade() {
        return apseDegrade;
    }

    public boolean getBugTrackSwitch() {
        return bugTrackSwitch;
    }

    /**
     * Returns the live map, so changes by the caller alter this response.
     */
    public Map<String, String> getResultData() {
        return resultData;
    }

    public String getResultDataToJson() {
        return JSON.toJSONString(resultData);
    }
}
