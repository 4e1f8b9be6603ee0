package com.alipay.zoloz.zface.beans;

/**
 * What a face session collects besides the liveness result: the full video (size, bitrate, every
 * how many frames), the camera setting groups of the frame sweep and its step time, and the
 * acquisition type ("hc1" adds an NDK camera frame).
 */
public class Coll {
    public boolean enableRecordVideo;
    /**
     * Both strings default to empty rather than null. Any field the cfg JSON leaves out keeps the
     * default shown here.
     */
    public String cameraParamsTypeAndroid = "";
    public int videoWidth;
    public int videoHeight;
    public int videoBitrate = 1000000;
    public int videoFrameInterval = 1;
    public int falconCollectTime = 800;
    public String acType = "";

    public int getFalconCollectTime() {
        return falconCollectTime;
    }

    public String getAcType() {
        return acType;
    }
}
