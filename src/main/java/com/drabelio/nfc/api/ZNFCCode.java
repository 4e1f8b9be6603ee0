package com.drabelio.nfc.api;

/**
 * The codes an NFC read ends with, each with its sub-code and message for the caller.
 */
public enum ZNFCCode {
    /**
     * Codes 2001 to 2005 are read failures. Codes 3000 and 3001 are cancel and network outcomes.
     */
    PARAM_INVALID(2001, "Z2001", "invalid document parameters"),
    PROTOCOL_ERROR(2002, "Z2002", "the chip refused the document data"),
    READ_ERROR(2003, "Z2003", "the chip could not be read"),
    NFC_DISABLED(2004, "Z2004", "NFC is turned off"),
    NFC_NOT_SUPPORTED(2005, "Z2005", "the device has no NFC"),
    CANCEL(3000, "Z3000", "cancelled by the user"),
    NETWORK_ERROR(3001, "Z3001", "network error");

    public final int code;
    public final String subCode;
    public final String messaage;

    ZNFCCode(int code, String subCode, String messaage) {
        this.code = code;
        this.subCode = subCode;
        this.messaage = messaage;
    }

    /** The entry of a code, or null for a code it does not know. */
    public static ZNFCCode getCode(int code) {
        // Codes are unique, so the first match is the only match.
        for (ZNFCCode value : values()) {
            if (value.code == code) {
                return value;
            }
        }
        // Returns null rather than throwing for codes with no entry, such as 1000. Callers must
        // check for null.
        return null;
    }
}
