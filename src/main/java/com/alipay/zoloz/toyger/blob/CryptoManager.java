package com.alipay.zoloz.toyger.blob;

import com.alipay.mobile.security.bio.security.lite.AESEncrypt;
import com.alipay.mobile.security.bio.security.lite.RSAEncrypt;

import java.security.SecureRandom;

/**
 * The keys of one blob: a random AES key that seals the content, and that key encrypted for the
 * upload server with its RSA public key (Base64 X.509).
 */
public class CryptoManager {
    private final byte[] aesKey = new byte[16];
    private final String rsaPublicKey;

    public CryptoManager(String rsaPublicKey) {
        this.rsaPublicKey = rsaPublicKey;
        // A fresh 16-byte AES key per instance, so each blob manager seals with its own key.
        new SecureRandom().nextBytes(aesKey);
    }

    /** The AES key, RSA-encrypted for the server; null when the public key can't be used. */
    public byte[] getAESCypher() {
        try {
            return RSAEncrypt.encrypt(RSAEncrypt.loadPublicKeyByStr(rsaPublicKey), aesKey);
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] encrypt(byte[] data) {
        return AESEncrypt.encrypt(data, aesKey);
    }
}
