/*
 * openCamera picks a camera, opens it, sets the supported preview size nearest the setting's and
 * NV21, keeps the starting exposure and white balance and the view rotation, then registers itself
 * for frames. startPreview opens on demand and attaches the surface. Each frame is wrapped in a
 * CameraData of the chosen size, and the first frame after an open also calls onSuccess.
 * setCameraParams and resetParams change and restore exposure and white balance, and releaseCamera
 * frees the device. Set the callback before opening, or open errors go unreported.
 */
package com.alipay.zoloz.hardware.camera.impl;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.mobile.security.faceauth.circle.protocol.DeviceSetting;
import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.hardware.camera.CameraParams;
import com.alipay.zoloz.hardware.camera.ICameraCallback;
import com.alipay.zoloz.hardware.camera.ICameraInterface;

import java.nio.ByteBuffer;
import java.util.List;

/**
 * The face screen's camera over android.hardware.Camera (Camera1): opens the front camera (else
 * the first one), previews NV21 frames at the supported size nearest the setting's, and gives each
 * frame to its callback. A missing camera or a failed open is told as an error code.
 */
public class AbsCamera1Impl implements ICameraInterface, Camera.PreviewCallback {
    /**
     * Codes passed to onError: 100 when the device has no camera, 101 when the open or the preview
     * start fails.
     */
    public static final int ERROR_NO_CAMERA = 100;
    public static final int ERROR_OPEN = 101;
    private static final String TAG = "AbsCamera1Impl";

    /**
     * initCamera(DeviceSetting) stores the caller's object itself, so initCamera(int, int,
     * boolean) then writes into that same object.
     */
    private DeviceSetting setting = new DeviceSetting();
    private ICameraCallback callback;
    private Camera camera;
    private int width;
    private int height;
    private int rotation;
    private boolean mirror;
    private boolean started;
    /**
     * Captured at open so resetParams can restore them.
     */
    private int initialExposure;
    private String initialWhiteBalance;

    @Override
    public void initCamera(DeviceSetting deviceSetting) {
        // A null setting keeps the previous one.
        if (deviceSetting != null) {
            setting = deviceSetting;
        }
    }

    @Override
    public void initCamera(int width, int height, boolean isMirror) {
        // Read only by openCamera, so new sizes take effect at the next open.
        setting.previewWidth = width;
        setting.previewHeight = height;
        mirror = isMirror;
    }

    @Override
    public void setCallback(ICameraCallback callback) {
        this.callback = callback;
    }

    @Override
    public void openCamera(DeviceSetting deviceSetting) {
        initCamera(deviceSetting);
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            // The first camera is taken, then, when a front camera is wanted, each front-facing
            // one replaces it. With 0 back, 1 front and 2 front this gives 2; without the front
            // flag it gives 0.
            if (id < 0 || (setting.frontCamera && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT)) {
                id = i;
            }
        }
        if (id < 0) {
            error(ERROR_NO_CAMERA);
            return;
        }
        try {
            // info still holds the last index scanned, so it is reread for the chosen camera.
            Camera.getCameraInfo(id, info);
            // Camera.open throws a RuntimeException when the camera is busy or fails; the catch
            // clears camera so a later startPreview tries again.
            camera = Camera.open(id);
            Camera.Parameters params = camera.getParameters();
            Camera.Size size = nearest(params.getSupportedPreviewSizes());
            params.setPreviewSize(size.width, size.height);
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            width = size.width;
            height = size.height;
            initialExposure = params.getExposureCompensation();
            initialWhiteBalance = params.getWhiteBalance();
            // Front-camera example: orientation 270 gives 90, and 0 gives (360 - 0) % 360 = 0. A
            // back camera keeps its orientation.
            rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - info.orientation) % 360 : info.orientation;
            camera.setPreviewCallback(this);
        } catch (RuntimeException e) {
            BioLog.e(e);
            camera = null;
            error(ERROR_OPEN);
        }
    }

    /**
     * Distance is the sum of the width and height differences, and a tie keeps the earlier size.
     * For a 640x480 target, 800x600 scores 280 and beats 352x288 (480) and 1280x720 (880).
     */
    private Camera.Size nearest(List<Camera.Size> sizes) {
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            if (Math.abs(size.width - setting.previewWidth) + Math.abs(size.height - setting.previewHeight)
                    < Math.abs(best.width - setting.previewWidth) + Math.abs(best.height - setting.previewHeight)) {
                best = size;
            }
        }
        return best;
    }

    private void error(int code) {
        if (callback != null) {
            callback.onError(code);
        }
    }

    @Override
    public void startPreview(SurfaceHolder holder, float previewRegionRatio, int height, int hAlign) {
        // Opens lazily with the current setting; a failed open has already been reported, so the
        // second check returns quietly.
        if (camera == null) {
            openCamera(setting);
        }
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (Exception e) {
            BioLog.e(e);
            error(ERROR_OPEN);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera source) {
        // Frames arriving before a callback is set are dropped and do not count as the first
        // frame.
        if (callback == null || data == null) {
            return;
        }
        // onSuccess fires once per open, since started is cleared only on release.
        if (!started) {
            started = true;
            callback.onSuccess();
        }
        // Mode 0 is YUV420 semi-planar, matching NV21. CameraData's rotation stays 0 here, so
        // callers read getCameraViewRotation for it.
        callback.onPreviewFrame(new CameraData(ByteBuffer.wrap(data), width, height, 0, null, 0, 0, width, height));
    }

    @Override
    public void setCameraParams(List<CameraType> types) {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        // Applied in list order, and a later entry of the same kind wins: [EXPOSURE_LOW,
        // EXPOSURE_HIGH] ends at the maximum. All changes are set at once afterwards.
        for (CameraType type : types) {
            switch (type) {
                case EXPOSURE_LOW:
                    params.setExposureCompensation(params.getMinExposureCompensation());
                    break;
                case EXPOSURE_HIGH:
                    params.setExposureCompensation(params.getMaxExposureCompensation());
                    break;
                case WB_DAYLIGHT:
                    params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
                    break;
                case WB_INCANDESCENT:
                    params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
                    break;
                // Any other type sets automatic white balance.
                default:
                    params.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
            }
        }
        camera.setParameters(params);
    }

    @Override
    public void resetParams() {
        if (camera == null) {
            return;
        }
        Camera.Parameters params = camera.getParameters();
        params.setExposureCompensation(initialExposure);
        // White balance is restored only when the camera reported one at open.
        if (initialWhiteBalance != null) {
            params.setWhiteBalance(initialWhiteBalance);
        }
        camera.setParameters(params);
    }

    @Override
    public CameraParams getCameraParams() {
        return new CameraParams();
    }

    @Override
    public int getCameraViewRotation() {
        return rotation;
    }

    @Override
    public void stopPreview() {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void stopCamera() {
        // Leaves the camera open; startCamera or resumePreview restarts it.
        stopPreview();
    }

    @Override
    public void releaseCamera() {
        if (camera != null) {
            // The frame callback is removed first, so no frame arrives during or after the
            // release.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            // Clearing started makes the next open report onSuccess again.
            started = false;
        }
    }

    @Override
    public void closeCamera() {
        releaseCamera();
    }

    @Override
    public void startCamera() {
        // Unlike startPreview, this does nothing when the camera is closed.
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void resumePreview() {
        startCamera();
    }

    @Override
    public boolean isMirror() {
        return mirror;
    }

    @Override
    public void setOntShotPreviewCallback() {
        if (camera != null) {
            // Delivers the next frame through onPreviewFrame.
            camera.setOneShotPreviewCallback(this);
        }
    }

    @Override
    public void autoFocus(List<Camera.Area> areas, Camera.AutoFocusCallback af) {
        if (camera != null) {
            camera.autoFocus(af);
        }
    }

    @Override
    public int getColorWidth() {
        // Colour and preview sizes are the same chosen preview size, and 0 before the first open.
        return width;
    }

    @Override
    public int getColorHeight() {
        return height;
    }

    @Override
    public int getPreviewWidth() {
        return width;
    }

    @Override
    public int getPreviewHeight() {
        return height;
    }

    // A Camera1 camera has no depth stream, serial number, ROI or firmware to give.

    @Override
    public Object getUVCCamera() {
        return null;
    }

    @Override
    public String getCameraSN() {
        return null;
    }

    @Override
    public Rect getROI() {
        return null;
    }

    @Override
    public String getFirmwareVersion() {
        return null;
    }

    @Override
    public int getColorMode() {
        return 0;
    }

    @Override
    public PointF colorToDepth(PointF point) {
        return null;
    }

    @Override
    public PointF depthToColor(PointF point) {
        return null;
    }

    @Override
    public void setFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener) {
    }

    @Override
    public int getDepthWidth() {
        return 0;
    }

    @Override
    public int getDepthHeight() {
        return 0;
    }
}
