package com.alipay.alipaysecuritysdk.modules.core;

import android.content.Context;

import com.alipay.alipaysecuritysdk.apdid.legacy.manager.ApdidManager;
import com.alipay.alipaysecuritysdk.modules.y.NativeLoader;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.alipaysecuritysdk.scp.legacy.bridge.ScpJNIBridge;

/**
 * Starts the native SCP framework for the app: its package and the device's apdid. 0 when started.
 */
public class ScpLoader {
    public static int init() {
        Context context = UserIdStore.getInstance().context;
        if (context == null) {
            // Before init the SDK holds no context, so this returns -1 without loading the native
            // library.
            return -1;
        }
        // Loaded first because the JNI call below needs it.
        NativeLoader.load();
        return ScpJNIBridge.scpInitialize(context, context.getPackageName(),
                ApdidManager.getLocalApdid(context, "public"), null);
    }
}
