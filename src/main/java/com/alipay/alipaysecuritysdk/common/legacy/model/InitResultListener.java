package com.alipay.alipaysecuritysdk.common.legacy.model;

/**
 * Told the outcome of a token init: whether a result came, the result, and the code ("0" ok, "1"
 * appName or appKey refused, "4" failed).
 */
public interface InitResultListener {
    /**
     * success is boxed, so check it for null before unboxing.
     */
    void onResult(Boolean success, TokenResult result, String code);
}
