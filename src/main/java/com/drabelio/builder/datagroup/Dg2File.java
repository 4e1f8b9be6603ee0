/*
 * Parses an EF.DG2 stream with JMRTD and wraps each face record as a FaceGroup, in stream order.
 */
package com.drabelio.builder.datagroup;

import com.drabelio.builder.face.FaceGroup;

import org.jmrtd.lds.icao.DG2File;
import org.jmrtd.lds.iso19794.FaceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * EF.DG2: the encoded face images.
 */
public class Dg2File {
    private final List<FaceGroup> faceGroups = new ArrayList<>();

    public Dg2File(InputStream in) throws IOException {
        for (FaceInfo info : new DG2File(in).getFaceInfos()) {
            faceGroups.add(new FaceGroup(info));
        }
    }

    /**
     * Returns the internal list itself, so callers see and can change the same list.
     */
    public List<FaceGroup> getFaceGroups() {
        return faceGroups;
    }
}
