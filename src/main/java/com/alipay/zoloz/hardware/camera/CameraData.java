package com.alipay.zoloz.hardware.camera;

import java.nio.ByteBuffer;

/**
 * One camera frame: the colour data (frame mode 0 is YUV420 semi-planar) with its size, the preview
 * size, and the rotation of the camera view. Mirroring and depth data are taken but not kept, as
 * nothing reads them.
 */
public class CameraData {
    public int rotate;
    private ByteBuffer colorData;
    private int colorWidth;
    private int colorHeight;
    private int colorFrameMode;
    private int previewWidth;
    private int previewHeight;

    /**
     * The preview size starts equal to the colour size. This constructor keeps no colour data, so
     * getColorData gives null.
     */
    public CameraData(int colorWidth, int colorHeight, int colorFrameMode, int rotate, boolean mirror) {
        this.colorWidth = colorWidth;
        this.colorHeight = colorHeight;
        this.colorFrameMode = colorFrameMode;
        this.rotate = rotate;
        this.previewWidth = colorWidth;
        this.previewHeight = colorHeight;
    }

    /**
     * Frames built this way have rotation 0 unless the public rotate field is set afterwards.
     */
    public CameraData(ByteBuffer colorData, int colorWidth, int colorHeight, int colorFrameMode, Object depthData,
                      int depthWidth, int depthHeight, int previewWidth, int previewHeight) {
        this(colorWidth, colorHeight, colorFrameMode, 0, false);
        this.colorData = colorData;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    public int getRotate() {
        return rotate;
    }

    /**
     * The buffer as given, not a copy; AbsCamera1Impl wraps the camera's frame array.
     */
    public ByteBuffer getColorData() {
        return colorData;
    }

    public int getColorWidth() {
        return colorWidth;
    }

    /**
     * Changing the colour size leaves the preview size as it was.
     */
    public void setColorWidth(int colorWidth) {
        this.colorWidth = colorWidth;
    }

    public int getColorHeight() {
        return colorHeight;
    }

    public void setColorHeight(int colorHeight) {
        this.colorHeight = colorHeight;
    }

    public int getColorFrameMode() {
        return colorFrameMode;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }
}
