/*
 * Exposes a native call that turns a revision, style and sign into a color label, and loads the
 * backing native library when the class initializes, so it is in place before the first call.
 */
package com.alipay.alipaysecuritysdk.devicecolor.legacy.bridge;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.modules.y.NativeLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public class DeviceColorNativeBridge {
    /**
     * Becomes true only after NativeLoader.load returns without throwing, so a failed load leaves
     * it false.
     */
    private static AtomicBoolean isLoad = new AtomicBoolean(false);

    public static native String getColorLabel(int revision, String style, String sign) throws APSecException;

    // Loads the native library once; a failed load is ignored
    static {
        try {
            if (!isLoad.get()) {
                new NativeLoader();
                NativeLoader.load();
                isLoad.set(true);
            }
        } catch (Throwable unused) {
        }
    }
}
