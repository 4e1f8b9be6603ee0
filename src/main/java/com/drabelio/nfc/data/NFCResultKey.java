/*
 * Names nine result fields and pairs each with a label in two naming schemes. The constructor
 * takes the passport alias before the eep alias, the reverse of the field order, so
 * DOCUMENT_NUMBER maps to passport label PASSPORT and eep label ID_NUMBER.
 */
package com.drabelio.nfc.data;

public enum NFCResultKey
{
    FIRST_NAME("FIRST_NAME", "GIVEN NAME", "FIRST_NAME"),

    LAST_NAME("LAST_NAME", "SURNAME", "LAST_NAME"),

    NAME("NAME", "NAME", "NAME"),

    GENDER("GENDER", "SEX", "SEX"),

    ISSUING_STATE("ISSUING_STATE", "COUNTRY CODE", "ISSUING_STATE"),

    DATE_OF_BIRTH("DATE_OF_BIRTH", "BIRTH DATE", "DATE_OF_BIRTH"),

    DATE_OF_EXPIRY("DATE_OF_EXPIRY", "EXPIRY DATE", "EXPIRY_DATE"),

    DOCUMENT_NUMBER("DOCUMENT_NUMBER", "PASSPORT", "ID_NUMBER"),

    FULL_NAME("FULL_NAME", "FULL NAME", "CHINESE_NAME");

    public String originalName;

    public String eepAliasName;

    public String passportAliasName;

    NFCResultKey(String originalName, String passportAliasName, String eepAliasName) {
        this.originalName = originalName;
        this.passportAliasName = passportAliasName;
        this.eepAliasName = eepAliasName;
    }

    /**
     * Linear, case-sensitive match on originalName: getResult("GENDER") yields GENDER, while
     * getResult("gender"), an unknown key or null all yield null.
     */
    public static NFCResultKey getResult(String key) {
        for (NFCResultKey resultKey : NFCResultKey.values()) {
            if (resultKey.originalName.equals(key)) {
                return resultKey;
            }
        }
        return null;
    }
}
