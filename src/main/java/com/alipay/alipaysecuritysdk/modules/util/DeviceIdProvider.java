/*
 * Reads the platform's ANDROID_ID setting through the app's content resolver; the result can be
 * null.
 */
package com.alipay.alipaysecuritysdk.modules.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's exact id: Settings.Secure.ANDROID_ID.
 */
public class DeviceIdProvider {
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
