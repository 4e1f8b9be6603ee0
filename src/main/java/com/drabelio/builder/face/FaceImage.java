/*
 * Keeps a DG2 face image's mime type and opens its encoded bytes on demand from the JMRTD
 * FaceImageInfo.
 */
package com.drabelio.builder.face;

import org.jmrtd.lds.iso19794.FaceImageInfo;

import java.io.InputStream;

/**
 * One encoded face image (e.g. image/jpeg) of DG2.
 */
public class FaceImage {
    public final String mimeType;
    private final FaceImageInfo info;

    public FaceImage(FaceImageInfo info) {
        this.info = info;
        // Read once from the info at construction.
        this.mimeType = info.getMimeType();
    }

    public InputStream openStream() {
        return info.getImageInputStream();
    }
}
