package com.alipay.zoloz.video;

/**
 * The video to write: its size, bitrate, the camera rotation, every how many preview frames one is
 * kept, and whether the encoder is chosen again after a failure (retry skips the "google" codec).
 */
public class VideoConfig {
    public int videoWidth = 480;
    public int videoHeight = 640;
    public int videoBitrate = 1000000;
    /**
     * 1 keeps every frame; 3 would keep one frame in three.
     */
    public int videoFrameInterval = 1;
    public int rotation;
    public boolean isRetry;
}
