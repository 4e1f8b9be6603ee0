package com.alipay.zoloz.toyger.blob.model;

/**
 * One element of a blob: its type and sub-type, and its bytes.
 */
public class BlobElem {
    public String type;
    public String subType;
    /**
     * Serialized by fastjson along with the rest of the content.
     */
    public byte[] content;
}
