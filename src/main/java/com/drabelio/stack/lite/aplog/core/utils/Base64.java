package com.drabelio.stack.lite.aplog.core.utils;

/**
 * Base64 text on one line, as log entries need it; encode(null) gives null.
 */
public class Base64 {
    public static String encode(byte[] data) {
        // NO_WRAP keeps the text on one line, so it can't split a log record.
        return data == null ? null : android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        // DEFAULT decoding also accepts wrapped input.
        return android.util.Base64.decode(text, android.util.Base64.DEFAULT);
    }
}
