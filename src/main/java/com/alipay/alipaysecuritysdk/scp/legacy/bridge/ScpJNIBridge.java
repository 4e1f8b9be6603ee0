/*
 * Declares two native calls, an initializer that takes a Context and IDs and an event sender that
 * returns bytes, after loading the native library when the class initializes.
 */
package com.alipay.alipaysecuritysdk.scp.legacy.bridge;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.y.NativeLoader;

public class ScpJNIBridge {
    static {
        try {
            NativeLoader loader = new NativeLoader();
            loader.load();
        } catch (Throwable e) {}
    }

    public static native int scpInitialize(Context context, String appId, String apdid, byte[] algoInfo);
    public static native byte[] scpSendEvent(String eventType, String scene, byte[] eventBytes, int type);
}
