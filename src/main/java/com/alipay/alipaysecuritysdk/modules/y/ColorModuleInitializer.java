package com.alipay.alipaysecuritysdk.modules.y;

/**
 * Starts the native colour engine when no colour module is set: loads the SDK's native library.
 */
public class ColorModuleInitializer {
    private static final ColorModuleInitializer INSTANCE = new ColorModuleInitializer();

    public static ColorModuleInitializer getInstance() {
        return INSTANCE;
    }

    /**
     * Can be called repeatedly: NativeLoader loads once and retries only after a failed load.
     */
    public void init() {
        NativeLoader.load();
    }
}
