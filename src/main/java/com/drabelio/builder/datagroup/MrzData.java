/*
 * Copies the fields of a JMRTD MRZInfo once at construction; the package-private constructor is
 * used by Dg1File.
 */
package com.drabelio.builder.datagroup;

import net.sf.scuba.data.Gender;

import org.jmrtd.lds.icao.MRZInfo;

/**
 * The machine readable zone of a document, fillers removed from the names.
 */
public class MrzData {
    public final String issuingState;
    public final String dateOfExpiry;
    public final String dateOfBirth;
    public final String documentNumber;
    public final String lastName;
    public final String firstName;
    public final Gender gender;

    MrzData(MRZInfo mrz) {
        issuingState = mrz.getIssuingState();
        dateOfExpiry = mrz.getDateOfExpiry();
        dateOfBirth = mrz.getDateOfBirth();
        documentNumber = mrz.getDocumentNumber();
        // In MRZ terms the primary identifier is the surname and the secondary identifier the
        // given names.
        lastName = mrz.getPrimaryIdentifier();
        firstName = mrz.getSecondaryIdentifier();
        gender = mrz.getGender();
    }
}
