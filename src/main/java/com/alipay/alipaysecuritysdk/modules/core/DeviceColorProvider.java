package com.alipay.alipaysecuritysdk.modules.core;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;

import java.util.Map;

/**
 * The device colour label service that DeviceColorManager registers in UserIdStore.
 */
public interface DeviceColorProvider {
    /**
     * Failures come as APSecException, so callers must handle it even for a plain read.
     */
    String getColorLabel(int revision, String sign, Map<String, String> deviceInfo) throws APSecException;

    void updateColorLabel(String scene, String value);
}
