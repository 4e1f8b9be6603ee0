/*
 * Declares native RSA helpers that parse public or private keys from strings, encrypt with either
 * key type and decrypt with a private key. The static block loads the native library first, and
 * every method throws a checked Exception.
 */
package com.alipay.mobile.security.bio.security.lite;

import com.drabelio.Protected;
import com.drabelio.library_drabelio_1build_1tj;

import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

@Protected
public class RSAEncrypt {

    public static native RSAPublicKey loadPublicKeyByStr(String publicKeyStr) throws Exception;

    public static native RSAPrivateKey loadPrivateKeyByStr(String privateKeyStr) throws Exception;

    public static native byte[] encrypt(RSAPublicKey publicKey, byte[] plainTextData) throws Exception;

    /**
     * This overloads encrypt by key type, so the compile-time type of the key argument picks which
     * native method runs.
     */
    public static native byte[] encrypt(RSAPrivateKey privateKey, byte[] plainTextData) throws Exception;

    public static native byte[] decrypt(RSAPrivateKey privateKey, byte[] cipherData) throws Exception;

    static {
        library_drabelio_1build_1tj.loadLibrary();
    }
}
