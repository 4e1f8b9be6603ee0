package com.alipay.zoloz.toyger.blob.model;

import java.util.Map;

/**
 * What a blob is about: its type and extra values.
 */
public class Meta {
    public String type;
    /**
     * Values are text, because the blob manager turns each ext value into its string.
     */
    public Map<String, String> extInfo;
}
