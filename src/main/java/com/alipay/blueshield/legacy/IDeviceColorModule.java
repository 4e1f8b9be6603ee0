/*
 * Labels and colour info are read by type, optionally narrowed by producer, data and options. The
 * overload of getColorInfo that takes an appid declares no TrustedException, unlike the other
 * overloads with options. The update methods each take a scene, and two of them also take a config
 * string.
 */
package com.alipay.blueshield.legacy;

import java.util.Map;

/**
 * The device colour module: labels, signatures ("colour info") and their server updates.
 */
public interface IDeviceColorModule extends ITrustedModule {
    String getColorLabel(int type);

    String getColorLabel(int type, String producer);

    String getColorLabel(int type, String producer, String data, Map<String, String> options) throws TrustedException;

    int initColorInfo(int type) throws TrustedException;

    String getColorInfo(int type, String producer, String data, Map<String, String> options) throws TrustedException;

    String getColorInfo(String appid, int type, String producer, String data, Map<String, String> options);

    void updateColorLabel(String scene, String config);

    void updateColorCode(String scene);

    void updateColorCode(String scene, String colorConfig);
}
