package com.alipay.alipaysecuritysdk.modules.y;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;

import java.util.Map;

/**
 * The signing ("colour info") service that SignManager registers in UserIdStore.
 */
public interface ColorInfoService {
    void updateColorCode(String scene, String config);

    String getColorInfo(int type, String producer, String body, Map<String, String> options) throws APSecException;
}
