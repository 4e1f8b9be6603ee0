package com.alipay.alipaysecuritysdk.modules.core;

import android.content.Context;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the device security info for a seed and revision: the JSON of the seed, the revision
 * and the device, build and app facts (keys sorted). Revision 2 and above add the memory and
 * storage sizes and the system settings.
 */
public class DevSecInfoProvider {
    private static final DevSecInfoProvider INSTANCE = new DevSecInfoProvider();

    public static DevSecInfoProvider getInstance() {
        return INSTANCE;
    }

    public String collect(Context context, String seed, int revision) {
        // TreeMap sorts the keys, so the same facts always give the same JSON text.
        Map<String, Object> info = new TreeMap<>();
        info.put("seed", seed);
        info.put("revision", revision);
        info.put("pkg", context.getPackageName());
        info.put("appVersion", AppInfo.getAppVersion(context));
        info.put("brand", BuildInfo.getBrand());
        info.put("model", BuildInfo.getModel());
        info.put("board", BuildInfo.getBoard());
        info.put("osVersion", BuildInfo.getOsVersion());
        info.put("sdk", BuildInfo.getSdk());
        info.put("fingerprint", BuildInfo.getFingerprint());
        info.put("tags", BuildInfo.getTags());
        // Revision 1 or lower, including 0 and negatives, gives only the base facts.
        if (revision >= 2) {
            // This reads the SDK's own context, not the one passed in, and gives 0 when that
            // context is unset.
            info.put("ramSize", DeviceInfo.getRamSize());
            info.put("romSize", DeviceInfo.getRomSize());
            info.put("airplaneMode", DeviceInfo.getAirplaneMode(context));
            info.put("zenMode", DeviceInfo.getZenMode(context));
        }
        return JSON.toJSONString(info);
    }
}
