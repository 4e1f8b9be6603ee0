package com.alipay.zoloz.hardware.camera2;

import java.util.HashMap;
import java.util.Map;

/**
 * Whether the NDK camera path can be used, with the facts that decided it.
 */
public class NDKSupportData {
    public boolean isSupport;
    /**
     * Starts empty rather than null, so entries can be added directly.
     */
    public Map<String, String> trackData = new HashMap<>();
}
