package com.alipay.zoloz.hardware.camera;

/**
 * The camera's current settings: preview size and rotation.
 */
public class CameraParams {
    public int previewWidth;
    public int previewHeight;
    public int rotation;
}
