package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;
import android.os.Debug;

/**
 * Checks the run environment: a debugger attached to the app counts as suspicious.
 */
public class EnvironmentChecker {
    public final Context context;

    public EnvironmentChecker(Context context) {
        this.context = context;
    }

    public static boolean isSuspicious() {
        // Reads whether a Java debugger is attached at this moment, so the answer can change
        // between calls.
        return Debug.isDebuggerConnected();
    }
}
