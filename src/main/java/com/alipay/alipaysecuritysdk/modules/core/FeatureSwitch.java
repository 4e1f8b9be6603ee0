package com.alipay.alipaysecuritysdk.modules.core;

import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;

import java.util.Locale;

/**
 * Features that a switch turns on: the switch is the feature's name in lower case, off by default.
 */
public class FeatureSwitch {
    public enum Feature {
        STEE_VM_OTP
    }

    public static boolean isEnabled(Feature feature) {
        // For example, STEE_VM_OTP reads the switch "stee_vm_otp". Locale.ROOT keeps the
        // lower-casing the same in every device language.
        return GlobalConfig.getGlobalSwitchBoolean(feature.name().toLowerCase(Locale.ROOT), false);
    }
}
