/*
 * Static getters read android.os.Build fields at call time with no caching. The singleton instance
 * holds no state and is not needed to call them.
 */
package com.alipay.alipaysecuritysdk.modules.core;

import android.os.Build;

/**
 * Facts of the device build from android.os.Build.
 */
public class BuildInfo {
    private static final BuildInfo INSTANCE = new BuildInfo();

    public static BuildInfo getInstance() {
        return INSTANCE;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getSdk() {
        // The API level as a decimal string, e.g. SDK_INT 33 gives "33"; getOsVersion gives the
        // release name instead.
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getVersionIncremental() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getBoard() {
        return Build.BOARD;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getTags() {
        return Build.TAGS;
    }

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getFingerprint() {
        return Build.FINGERPRINT;
    }

    @SuppressWarnings("deprecation")
    public static String getSerial() {
        // Deprecated field; for apps targeting API 26 or higher it holds Build.UNKNOWN.
        return Build.SERIAL;
    }

    public static String getBuildId() {
        return Build.ID;
    }
}
