package com.alipay.zoloz.toyger.blob.model;

import java.util.List;

/**
 * The elements of a blob, with the blob format's version.
 */
public class Blob {
    /**
     * Text such as "2.0": the manager's version followed by ".0".
     */
    public String blobVersion;
    public List<BlobElem> blobElem;
}
