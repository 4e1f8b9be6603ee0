package com.alipay.zoloz.hardware.camera;

/**
 * Told of a camera's frames, its start, its errors and its falling back to Camera1.
 */
public interface ICameraCallback {
    /**
     * AbsCamera1Impl calls onSuccess once per open, just before the first frame.
     */
    void onPreviewFrame(CameraData cameraData);

    void onSuccess();

    void onError(int errorCode);

    void onDegradeToCamera1(String code, String message);
}
