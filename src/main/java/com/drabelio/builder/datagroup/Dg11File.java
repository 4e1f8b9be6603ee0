package com.drabelio.builder.datagroup;

import org.jmrtd.lds.icao.DG11File;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * EF.DG11: additional personal details. The full name is the name of holder in MRZ form
 * ("SURNAME<<GIVEN<NAMES"); the name lines are that name, then the other names.
 */
public class Dg11File {
    public final String fullName;
    private final List<String> nameLines = new ArrayList<>();

    public Dg11File(InputStream in) throws IOException {
        DG11File dg11 = new DG11File(in);
        fullName = dg11.getNameOfHolder();
        // With no name, nameLength is 0 and the name lines start with the other names, which keep
        // their DG11 order.
        if (fullName != null) {
            nameLines.add(fullName);
        }
        if (dg11.getOtherNames() != null) {
            nameLines.addAll(dg11.getOtherNames());
        }
    }

    public int nameLength() {
        return fullName == null ? 0 : fullName.length();
    }

    public List<String> getNameLines() {
        return nameLines;
    }
}
