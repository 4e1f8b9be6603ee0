/*
 * Receives NfcReadTask's integer status codes, with a result map only on success.
 */
package com.drabelio.builder.nfc;

import java.util.HashMap;

public interface ReadListener {
    void onResult(int code, HashMap result);
}
