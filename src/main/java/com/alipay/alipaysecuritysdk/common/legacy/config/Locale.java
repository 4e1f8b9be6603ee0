package com.alipay.alipaysecuritysdk.common.legacy.config;

/**
 * The region whose gateways a configuration is for.
 */
public enum Locale {
    /**
     * This is not java.util.Locale; FeatureSwitch imports that one under the same simple name.
     */
    China,
    FinTech
}
