package com.alipay.alipaysecuritysdk.modules.y;

import java.util.Map;

/**
 * The SDK's metric tracker (timings and states), written to the log under {@link #TAG}.
 */
public class EventTracker {
    public static final String TAG = "SEC_SDK-track";

    public static void track(String biz, String key, String value) {
        Logger.info(TAG, biz + "|" + key + "=" + value);
    }

    /**
     * The map is written by its toString, so the entry order follows the map passed in.
     */
    public static void track(String biz, String key, Map<String, String> values) {
        Logger.info(TAG, biz + "|" + key + "=" + values);
    }
}
