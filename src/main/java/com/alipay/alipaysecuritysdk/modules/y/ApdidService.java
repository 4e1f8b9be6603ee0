/*
 * Declares the token service's contract: a local and a cached token lookup by app name, a small
 * device info map, and taking a new collector code.
 */
package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.common.legacy.model.TokenResult;

import java.util.Map;

/**
 * The device-token service that ApdidManager registers in UserIdStore.
 */
public interface ApdidService {
    String getLocalToken(String appName);

    TokenResult getTokenResultFromCache(String appName) throws APSecException;

    Map<String, String> getSimpleDeviceInfo(Context context);

    void updateCollecterCode(Context context, String collectCode);
}
