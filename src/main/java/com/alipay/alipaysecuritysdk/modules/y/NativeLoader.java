package com.alipay.alipaysecuritysdk.modules.y;

/**
 * Loads the security SDK's native library, once. A failed load is logged and swallowed: the
 * bridges' native calls then fail when they are made.
 */
public class NativeLoader {
    public static final String LIBRARY = "apsecsdk";
    private static volatile boolean loaded;

    public static synchronized void load() {
        if (!loaded) {
            try {
                // loaded is set only after success, so a later call tries again.
                // UnsatisfiedLinkError is an Error, which is why Throwable is caught.
                System.loadLibrary(LIBRARY);
                loaded = true;
            } catch (Throwable e) {
                Logger.error("SEC_SDK-native", "can't load " + LIBRARY, e);
            }
        }
    }

    public static void loadLibrary() {
        load();
    }
}
