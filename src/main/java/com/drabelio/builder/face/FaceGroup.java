/*
 * Wraps every image of one JMRTD FaceInfo as a FaceImage, in record order.
 */
package com.drabelio.builder.face;

import org.jmrtd.lds.iso19794.FaceImageInfo;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One biometric face record of DG2 with its images.
 */
public class FaceGroup {
    private final List<FaceImage> faceImages = new ArrayList<>();

    public FaceGroup(FaceInfo info) {
        for (FaceImageInfo image : info.getFaceImageInfos()) {
            faceImages.add(new FaceImage(image));
        }
    }

    /**
     * Exposes the internal list, so changes made by a caller alter this group.
     */
    public Collection<FaceImage> getFaceImages() {
        return faceImages;
    }
}
