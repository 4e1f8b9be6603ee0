/*
 * Reads the package name, and the version name through the package manager, once at construction
 * and keeps both for later reads.
 */
package com.drabelio.stack.lite.aplog.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's package name and version name.
 */
public class ContextInfo {
    private final String packageName;
    private final String appVersion;

    public ContextInfo(Context context) {
        packageName = context.getPackageName();
        String version = null;
        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no version
        }
        // A package the manager can't find, or one with no version name, yields an empty string
        // rather than null.
        appVersion = version == null ? "" : version;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
