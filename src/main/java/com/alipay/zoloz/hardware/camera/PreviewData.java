package com.alipay.zoloz.hardware.camera;

import java.nio.ByteBuffer;

/**
 * The latest preview frame kept by the face presenter: its bytes (an array-backed buffer).
 */
public class PreviewData {
    public final ByteBuffer rgbData;

    public PreviewData(byte[] data) {
        this.rgbData = ByteBuffer.wrap(data);
    }

    public PreviewData deepClone() {
        return new PreviewData(rgbData.array().clone());
    }
}
