package com.alipay.zoloz.zface.beans;

/**
 * The liveness algorithm's view of the latest frame: whether it holds a face.
 */
public class FrameStateData {
    /**
     * Final, so a state never changes; each update is a new instance.
     */
    public final boolean hasFace;

    public FrameStateData(boolean hasFace) {
        this.hasFace = hasFace;
    }
}
