/*
 * Loads the native crash-guard library once, when the class is first initialized, and exposes its
 * native entry points as static methods. The init, start, crash-info and release calls are
 * implemented natively.
 */
package com.alipay.alipaysecuritysdk.common.legacy.guard.bridge;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.y.NativeLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public class CrashGuardJNIBridge {

    private static AtomicBoolean initialized = new AtomicBoolean(false);

    static {
        // The flag is set only after load returns. Any Throwable from loading is swallowed, so
        // class initialization still completes.
        if (CrashGuardJNIBridge.initialized.get() == false) {
            try {
                new NativeLoader();
                NativeLoader.load();
                CrashGuardJNIBridge.initialized.set(true);
            }
            catch (Throwable ignore) {
                //if .so load is failed, just return here.
            }
        }
    }

    public native static int initCrashGuard(Context context, String secSdkVersion);

    public native static int startCrashGuard(String version);

    public native static boolean isCrashedBefore();

    public native static String getCrashInfo();

    public native static int clearCrashInfo();

    public native static int releaseCrashGuard(String version);

}
