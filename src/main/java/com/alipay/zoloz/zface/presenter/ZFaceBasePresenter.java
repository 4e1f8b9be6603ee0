package com.alipay.zoloz.zface.presenter;

import com.alipay.zoloz.toyger.face.LivenessAction;

import java.util.List;

/**
 * The presenter of a face screen: starts the session and its camera, stops and releases them.
 */
public abstract class ZFaceBasePresenter {
    public abstract void start();

    public abstract List<LivenessAction> getLivenessActions();

    /**
     * Stops the check and the preview without releasing the camera.
     */
    public abstract void stopProcess();

    public abstract void release();

    /**
     * Releases only the camera; the session and sensors remain for a later switchCamera.
     */
    public abstract void releaseCamera();

    /** Opens the Camera1 camera (true) or the NDK camera2 one (false) on the preview surface. */
    public abstract void switchCamera(boolean useCamera1);
}
