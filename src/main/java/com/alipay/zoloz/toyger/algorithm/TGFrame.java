package com.alipay.zoloz.toyger.algorithm;

/**
 * A frame for the liveness algorithm: NV21 bytes (frame mode 0), size and rotation.
 */
public class TGFrame {
    public byte[] data;
    /**
     * Zero, the default, means data holds NV21 bytes.
     */
    public int frameMode;
    public int rotation;
    public int width;
    public int height;
}
