/*
 * Parses an EF.DG1 stream with JMRTD's DG1File and keeps its MRZ fields as an MrzData.
 */
package com.drabelio.builder.datagroup;

import org.jmrtd.lds.icao.DG1File;

import java.io.IOException;
import java.io.InputStream;

/**
 * EF.DG1: the machine readable zone.
 */
public class Dg1File {
    public final MrzData mrz;

    public Dg1File(InputStream in) throws IOException {
        mrz = new MrzData(new DG1File(in).getMRZInfo());
    }
}
