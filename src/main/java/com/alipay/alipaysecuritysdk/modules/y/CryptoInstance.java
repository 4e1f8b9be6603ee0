package com.alipay.alipaysecuritysdk.modules.y;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM under one key: encrypt gives the 12-byte IV followed by the ciphertext, decrypt reverses
 * it (null when the data is not from this key). release wipes the key; the instance then gives
 * null.
 */
public class CryptoInstance {
    private final byte[] key;
    private volatile boolean released;

    CryptoInstance(byte[] key) {
        // Kept as given, not copied, so release zeroes the caller's array too.
        this.key = key;
    }

    boolean isReleased() {
        return released;
    }

    public byte[] encrypt(byte[] data) {
        try {
            // A fresh random IV for each encryption, since GCM must not reuse an IV under one key.
            // The output is 12 bytes + data + a 16-byte tag, so 20 bytes of data give 48.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(data);
            return ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
        } catch (Exception e) {
            return null;
        }
    }

    public byte[] decrypt(byte[] data) {
        try {
            // Data shorter than 12 bytes, a wrong key, altered bytes or a released instance all
            // give null.
            return cipher(Cipher.DECRYPT_MODE, Arrays.copyOf(data, 12)).doFinal(data, 12, data.length - 12);
        } catch (Exception e) {
            return null;
        }
    }

    private Cipher cipher(int mode, byte[] iv) throws Exception {
        if (released) {
            throw new IllegalStateException("released");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    public void release() {
        // From here on encrypt and decrypt give null. CryptoManager then builds a new instance.
        released = true;
        Arrays.fill(key, (byte) 0);
    }
}
