/*
 * Declares static native AES encrypt and decrypt calls that take data and keys as byte arrays or
 * strings. The static block loads the native library when the class initializes, before any of
 * these calls can run.
 */
package com.alipay.mobile.security.bio.security.lite;

import com.drabelio.Protected;
import com.drabelio.library_drabelio_1build_1tj;

@Protected
public class AESEncrypt {
   public native static byte[] encrypt(byte[] bytes, byte[] key);

    public native static byte[] encrypt(String data, String key);

    public native static byte[] decrypt(byte[] ciphertext, String key);

    public native static byte[] decrypt(byte[] ciphertext, byte[] key);

    static {
        library_drabelio_1build_1tj.loadLibrary();
    }
}
