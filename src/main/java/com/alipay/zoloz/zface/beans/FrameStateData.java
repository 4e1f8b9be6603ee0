package com.alipay.zoloz.zface.beans;

/**
 * The liveness algorithm's view of the latest frame: whether it holds a face, and its brightness.
 */
public class FrameStateData {
    public final boolean hasFace;
    public final int brightness;

    public FrameStateData(boolean hasFace, int brightness) {
        this.hasFace = hasFace;
        this.brightness = brightness;
    }
}
