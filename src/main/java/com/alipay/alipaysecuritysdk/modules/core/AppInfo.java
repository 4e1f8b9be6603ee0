package com.alipay.alipaysecuritysdk.modules.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;

/**
 * Facts of the host app from its PackageManager entry.
 */
public class AppInfo {
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName may be absent from the manifest; "" keeps the "package/version" text
            // well formed.
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The app's key: its manifest meta-data "appkey", or "". */
    public static String getAppKey(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // A missing key, or a value that is not a string, gives "".
            return metaData == null ? "" : metaData.getString("appkey", "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** "package/version" of the app whose context the SDK holds, or null before init. */
    public static String getAppInfo() {
        Context context = UserIdStore.getInstance().context;
        // For example "com.example.app/1.2.0", or "com.example.app/" when the version is unknown.
        return context == null ? null : context.getPackageName() + "/" + getAppVersion(context);
    }
}
