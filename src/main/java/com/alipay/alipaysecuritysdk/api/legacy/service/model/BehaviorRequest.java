package com.alipay.alipaysecuritysdk.api.legacy.service.model;

/**
 * A behaviour-data upload of an app.
 */
public class BehaviorRequest {
    /**
     * The app whose behaviour this is; data is the payload string.
     */
    public String appName;
    public String data;
}
