package com.drabelio.nfc.api;

import java.util.HashMap;

/**
 * The outcome of a chip read: its code (1000 read) and the card data by key.
 */
public class ZLZNfcResponse {
    public int retCode;
    /**
     * Null until it is set. A retCode of 1000 means the card was read.
     */
    public HashMap<String, String> cardInfo;
}
