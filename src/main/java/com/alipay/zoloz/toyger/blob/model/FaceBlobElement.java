package com.alipay.zoloz.toyger.blob.model;

/**
 * A blob element of the face screen.
 */
public class FaceBlobElement extends BlobElem {
}
