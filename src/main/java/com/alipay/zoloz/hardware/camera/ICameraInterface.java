package com.alipay.zoloz.hardware.camera;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.alipay.mobile.security.faceauth.circle.protocol.DeviceSetting;
import com.alipay.zoloz.hardware.camera.impl.CameraType;

import java.util.List;

/**
 * A camera of the face screen: opened, previewed to a surface and giving frames to its callback.
 */
public interface ICameraInterface {
    void initCamera(DeviceSetting deviceSetting);

    void initCamera(int width, int height, boolean isMirror);

    void releaseCamera();

    void stopCamera();

    boolean isMirror();

    void startCamera();

    CameraParams getCameraParams();

    /** Applies a set of camera settings (exposure, white balance). */
    void setCameraParams(List<CameraType> params);

    void setOntShotPreviewCallback();

    void openCamera(DeviceSetting deviceSetting);

    void resumePreview();

    void stopPreview();

    /**
     * The last three arguments lay out the preview. AbsCamera1Impl ignores them and opens the
     * camera first if needed.
     */
    void startPreview(SurfaceHolder holder, float previewRegionRatio, int height, int hAlign);

    void setCallback(ICameraCallback callback);

    void closeCamera();

    /**
     * Depth and device details; a camera without them, as Camera1, gives null or 0.
     */
    Object getUVCCamera();

    String getCameraSN();

    Rect getROI();

    /**
     * In degrees, from 0 to 359.
     */
    int getCameraViewRotation();

    /** Restores the settings the camera was opened with. */
    void resetParams();

    String getFirmwareVersion();

    int getColorMode();

    PointF colorToDepth(PointF point);

    PointF depthToColor(PointF point);

    void setFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener);

    /**
     * AbsCamera1Impl ignores the areas and focuses on the camera's own.
     */
    void autoFocus(List<Camera.Area> areas, Camera.AutoFocusCallback callback);

    int getDepthWidth();

    int getDepthHeight();

    int getColorWidth();

    int getColorHeight();

    int getPreviewWidth();

    int getPreviewHeight();
}
