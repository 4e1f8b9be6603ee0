/*
 * Keeps, in a private SharedPreferences file, a flag for whether the native camera path is still
 * allowed and a running error count. The flag defaults to true, and put writes false. With a null
 * context every method does nothing or returns its default.
 */
package com.alipay.zoloz.hardware.camera2;

import android.content.Context;
import android.content.SharedPreferences;

public class DegradeUtil {
    private static String fileName = "camera.supportndk";

    /**
     * Reads the current count and writes count + 1 with apply, which saves to disk asynchronously.
     */
    public static void addErrorCnt(Context ctx) {
        if (ctx == null) {
            return;
        }

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        int cnt = getErrorCnt(ctx);
        sharedPreferences.edit()
                .putInt("ErrorCount", cnt + 1)
                .apply();
    }

    public static int getErrorCnt(Context ctx) {
        if (ctx == null) {
            return 0;
        }

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sharedPreferences.getInt("ErrorCount", 0);
    }

    public static void put(Context ctx) {
        if (ctx == null) {
            return;
        }

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        sharedPreferences.edit()
                .putBoolean("SUPPORT", false)
                .apply();
    }

    /**
     * Returns true when nothing has been written yet or ctx is null, so the native path is allowed
     * by default.
     */
    public static boolean get(Context ctx) {
        if (ctx == null) {
            return true;
        }

        SharedPreferences sharedPreferences = ctx.getSharedPreferences(fileName, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("SUPPORT", true);
    }
}
