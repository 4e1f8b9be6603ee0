package com.alipay.zoloz.toyger.blob.model;

/**
 * What a sealed blob holds: the blob and its meta.
 */
public class Content {
    /**
     * Serialized to JSON as a whole, then encrypted, by ConvertManager.
     */
    public Blob blob;
    public Meta meta;
}
