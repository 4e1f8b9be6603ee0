package com.drabelio.stack.lite.aplog.core.utils;

import android.os.Build;

/**
 * Facts of the device hardware.
 */
public class DeviceHWInfo {
    public static String getBrandName() {
        // The brand as the device reports it. It can differ from Build.MANUFACTURER.
        return Build.BRAND;
    }
}
