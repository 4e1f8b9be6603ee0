/*
 * Loads the native library when the class initializes, ignoring any failure, and exposes one
 * native call that takes an opaque parameter and returns a long.
 */
package com.alipay.alipaysecuritysdk.scan.legacy.bridge;

import com.alipay.alipaysecuritysdk.modules.y.NativeLoader;

public class ScanJNIBridge {
    static {
        try {
            NativeLoader loader = new NativeLoader();
            loader.load();
        } catch (Throwable e) {}
    }

    public static native long doApkVerifyWork(Object param);
}
