/*
 * Hashes the UTF-8 bytes of a text with MD5 and writes each digest byte as two hex digits.
 */
package com.drabelio.stack.lite.aplog.core.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 of a UTF-8 text as 32 lower-case hex digits.
 */
public class MD5Util {
    public static String encrypt(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                // %02x pads and masks each byte: 0x0a becomes "0a" and -1 becomes "ff", so the 16
                // bytes always give 32 characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
