package com.alipay.zoloz.video;

/**
 * One camera preview frame (NV21) for the video, with its tag ("normal").
 */
public class Frame {
    /**
     * Held as given, not copied. Only type is fixed once set.
     */
    public byte[] data;
    public final String type;

    public Frame(byte[] data, String type) {
        this.data = data;
        this.type = type;
    }
}
