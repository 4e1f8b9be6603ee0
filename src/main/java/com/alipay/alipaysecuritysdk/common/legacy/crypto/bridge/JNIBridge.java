/*
 * Declares two native AES encryption methods after loading their library once; because load
 * failures are swallowed, later native calls can throw UnsatisfiedLinkError.
 */
package com.alipay.alipaysecuritysdk.common.legacy.crypto.bridge;

public class JNIBridge
{
    static {
        try {
            new com.alipay.alipaysecuritysdk.modules.y.NativeLoader();
            com.alipay.alipaysecuritysdk.modules.y.NativeLoader.loadLibrary();
        } catch (Throwable e) {
        }
    }

    public static native String aesEncrypt(String input);

    public static native byte[] aesEncryptByte(byte[] data);
}
