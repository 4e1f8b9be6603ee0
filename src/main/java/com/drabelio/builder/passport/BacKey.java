package com.drabelio.builder.passport;

import org.jmrtd.BACKey;

/**
 * The BAC access key of a document: its number and its birth and expiry dates (yyMMdd).
 */
public class BacKey {
    /**
     * Package-private, so only code in this package, such as PassportReader.doBac, can read it.
     */
    final BACKey key;

    public BacKey(String documentNumber, String dateOfBirth, String dateOfExpiry) {
        key = new BACKey(documentNumber, dateOfBirth, dateOfExpiry);
    }
}
