package com.alipay.alipaysecuritysdk.modules.internal;

/**
 * The SDK's decryptor of its own hidden strings. It decrypts nothing: decrypt hands back the text
 * it was given, so a gateway that the code hides is to be set by the caller's configuration.
 */
public class StringCipher {
    public static String defaultKey() {
        return "";
    }

    /**
     * Ignores key and returns cipherText exactly as passed, null included.
     */
    public static String decrypt(String key, String cipherText) {
        return cipherText;
    }
}
