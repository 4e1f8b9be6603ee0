package com.alipay.zoloz.hardware.camera;

import java.nio.ByteBuffer;

/**
 * The latest preview frame kept by the face presenter: its bytes (an array-backed buffer) and size.
 */
public class PreviewData {
    public final ByteBuffer rgbData;
    public final int width;
    public final int height;

    public PreviewData(byte[] data, int width, int height) {
        this.rgbData = ByteBuffer.wrap(data);
        this.width = width;
        this.height = height;
    }

    public PreviewData deepClone() {
        return new PreviewData(rgbData.array().clone(), width, height);
    }
}
