package com.drabelio.nfc.api;

/**
 * The document data that opens the chip (number, birth and expiry dates as yyMMdd), its type, and
 * an optional photo of the card (Base64).
 */
public class BacData {
    /**
     * Public fields with no checks of their own. Run ParamCheckUtil before BAC.
     */
    public String documentNumber;
    public String dateOfBirth;
    public String dateOfExpiry;
    public String docType;
    public String cardImage;
}
