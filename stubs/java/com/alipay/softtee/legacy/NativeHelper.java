/*
 * Stand-in for the soft TEE's native library, which is not in the repository: init starts it for
 * a context and gives 0, or 1 without a context.
 */
package com.alipay.softtee.legacy;

import android.content.Context;

public final class NativeHelper {
    private NativeHelper() {
    }

    public static int init(Context context) {
        return context == null ? 1 : 0;
    }
}
