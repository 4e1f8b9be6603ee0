package com.alipay.zoloz.toyger.face;

/**
 * The best face of one liveness action: the frame it was in, its brightness and its contrast
 * against the frame's border (its face score).
 */
public class ToygerFaceInfo {
    public String action;
    /**
     * Serialized as JSON into the blob's faceInfo element.
     */
    public int frameIndex;
    public int brightness;
    public int contrast;
}
