/*
 * Stand-in for the missing native library of the @Protected bio crypto classes
 * (libdrabelio_build_tj): the C forwarder in stubs/native hands each native method of AESEncrypt
 * and RSAEncrypt to the static method of the same name here, done with the JDK's crypto.
 * AES is AES/ECB/PKCS5Padding under the given key; RSA is RSA/ECB/PKCS1Padding with keys in
 * Base64 X.509 (public) or PKCS#8 (private) text. A failed AES call gives null.
 */
package com.drabelio.stub;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class BioCryptoNative {
    private BioCryptoNative() {
    }

    private static byte[] aes(int mode, byte[] data, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] utf8(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] encrypt(byte[] data, byte[] key) {
        return aes(Cipher.ENCRYPT_MODE, data, key);
    }

    public static byte[] encrypt(String data, String key) {
        return aes(Cipher.ENCRYPT_MODE, utf8(data), utf8(key));
    }

    public static byte[] decrypt(byte[] cipherText, String key) {
        return aes(Cipher.DECRYPT_MODE, cipherText, utf8(key));
    }

    public static byte[] decrypt(byte[] cipherText, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, cipherText, key);
    }

    private static byte[] keyBytes(String text) {
        return Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
    }

    public static RSAPublicKey loadPublicKeyByStr(String text) throws Exception {
        return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes(text)));
    }

    public static RSAPrivateKey loadPrivateKeyByStr(String text) throws Exception {
        return (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(keyBytes(text)));
    }

    private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    public static byte[] encrypt(RSAPublicKey key, byte[] data) throws Exception {
        return rsa(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] encrypt(RSAPrivateKey key, byte[] data) throws Exception {
        return rsa(Cipher.ENCRYPT_MODE, key, data);
    }

    public static byte[] decrypt(RSAPrivateKey key, byte[] data) throws Exception {
        return rsa(Cipher.DECRYPT_MODE, key, data);
    }
}
