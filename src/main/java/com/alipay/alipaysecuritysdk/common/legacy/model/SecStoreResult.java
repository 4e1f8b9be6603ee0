package com.alipay.alipaysecuritysdk.common.legacy.model;

/**
 * The result type of APSecStore.getSafeStore, which is not supported: no instance is ever made.
 */
public class SecStoreResult {
}
