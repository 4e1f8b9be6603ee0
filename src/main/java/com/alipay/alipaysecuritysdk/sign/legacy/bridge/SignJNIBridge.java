/*
 * Loads the native library when the class initializes and declares three native color-info calls,
 * each of which can throw APSecException.
 */
package com.alipay.alipaysecuritysdk.sign.legacy.bridge;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.modules.y.NativeLoader;

import java.util.concurrent.atomic.AtomicBoolean;

public class SignJNIBridge {
    /**
     * Set to true only after load returns without throwing, so it stays false if loading failed.
     */
    private static AtomicBoolean isLoad = new AtomicBoolean(false);
    static {
        if (!isLoad.get()) {
            try {
                NativeLoader loader = new NativeLoader();
                loader.load();
                isLoad.set(true);
            } catch (Throwable e) {}
        }
    }

    public static native String getColorInfo(int type, String producer, String body, int mode) throws APSecException;
    public static native String initColorInfo(int type, String userId) throws APSecException;
    public static native String preColorInfo(int scene, String data) throws APSecException;
}
