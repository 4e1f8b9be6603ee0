package com.alipay.mobile.security.faceauth.circle.protocol;

/**
 * How the face screen's camera is set up: which camera, and the preview size.
 */
public class DeviceSetting {
    /**
     * Camera1 picks the supported preview size nearest these defaults.
     */
    public boolean frontCamera = true;
    public int previewWidth = 640;
    public int previewHeight = 480;
}
