/*
 * Signs data and verifies signatures by passing each request to one native bridge call. The key is
 * named either by an id or by PEM key bytes. The public methods only choose which of those two
 * arguments is null and whether the result should be Base64, then hand off to verifyInternal or
 * signInternal. Those two time the native call and turn an EdgeException into a logged error code
 * with a false or null result. They report the cost and the code through EventReporter whenever
 * TrustedTerminalUtils.shouldSample returns true for that code. initialize and finitialize keep no
 * state and return 0.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SafeSignatureModule implements ISafeSignatureModule {

    /**
     * 验签
     *
     * @param pkgId 签名算法标识
     * @param keyId 密钥标识
     * @param original 原文
     * @param signData 签名结果
     * @return true 验签成功<br/>
     *         false 验签失败
     */
    @Override
    public boolean verify(int pkgId, String keyId, byte[] original,
                          byte[] signData) {
        // The PEM argument is null, so the native side has only keyId to pick the key by.
        return verifyInternal(pkgId, keyId, null,
                original, signData);
    }


    @Override
    public byte[] sign(int pkgId, String privateKeyId, byte[] original) {
        // isBase64 is false, so the signature comes back in the form the native call returns
        // without Base64 encoding.
        return signInternal(pkgId, privateKeyId, null, original, false);
    }


    @Override
    public String signString(int pkgId, String privateKeyId, String original) {
        byte[] originalBytes = null;
        byte[] signData = null;
        try {
            // The string is signed as its UTF-8 bytes, and an encoding failure returns null, the
            // same result as a failed signature.
            originalBytes = original.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // isBase64 is true here, so the returned bytes are expected to be Base64 text that can be
        // wrapped in a String below.
        signData = signInternal(pkgId, privateKeyId, null, originalBytes, true);
        if (signData == null) {
            return null;
        } else {
            return new String(signData);
        }
    }

    @Deprecated
    @Override
    public boolean verify(int pkgId, byte[] publicKeyPem, byte[] original,
                          byte[] signData) {
        // The key id is null, so the public key comes only from the PEM bytes.
        return verifyInternal(pkgId, null, publicKeyPem,
                original, signData);
    }

    @Deprecated
    @Override
    public byte[] sign(int pkgId, byte[] privateKeyPem, byte[] original) {
        // The key id is null, so the native call signs with the PEM private key bytes and returns
        // the signature without Base64 encoding.
        return signInternal(pkgId, null, privateKeyPem, original, false);
    }

    @Override
    public int initialize(Context context) {
        return 0;
    }


    @Override
    public int finitialize() {
        return 0;
    }


    @Deprecated
    @Override
    public String signString(int pkgId, byte[] privateKeyPem, String original) {
        byte[] originalBytes = null;
        byte[] signData = null;
        try {
            originalBytes = original.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        // Same flow as the key-id signString, but the private key comes from PEM bytes.
        signData = signInternal(pkgId, null, privateKeyPem, originalBytes, true);
        if (signData == null) {
            return null;
        } else {
            return new String(signData);
        }
    }

    /**
     * Returns false both when the native side rejects the signature and when it throws. error
     * stays 0 unless an EdgeException supplies a code.
     */
    private boolean verifyInternal(int pkgId, String keyId, byte[] publicKeyPem, byte[] original, byte[] signData) {

        long startVerifyTime = System.currentTimeMillis();
        boolean isVerify = false;
        int error = 0;

        try {
            isVerify = (boolean) EdgeNativeBridge.scpInvokeEvent(1980121219, pkgId, keyId, publicKeyPem, original, signData);
        } catch (EdgeException e) {
            Logger.logError("SEC_SDK-ttm", "\u9a8c\u7b7e\u5931\u8d25\uff1a" + e.getErrorCode());
            error = e.getErrorCode();
        }

        long endVerifyTime = System.currentTimeMillis();
        // Both timestamps are taken whether or not the call failed, so the reported cost and error
        // cover failed verifications too.
        if (TrustedTerminalUtils.shouldSample(error)) {
            String costTime = String.valueOf(endVerifyTime - startVerifyTime);
            String errorCode = String.valueOf(error);
            HashMap<String, String> params = new HashMap<>();
            params.put("cost", costTime);
            params.put("error", errorCode);
            EventReporter.report("SafeSignatureModule", "verify", "0", params);
        }

        return isVerify;
    }

    /**
     * An EdgeException never reaches the caller. It becomes a null result plus a logged and
     * possibly reported error code.
     */
    public byte[] signInternal(int pkgId, String keyId, byte[] privateKeyPem, byte[] original, boolean isBase64) {

        byte[] signData = null;
        long startSignTime = System.currentTimeMillis();
        int error = 0;

        try {
            signData = (byte[]) EdgeNativeBridge.scpInvokeEvent(-54889831, pkgId, keyId, privateKeyPem, original, isBase64);
        } catch (EdgeException e) {
            error = e.getErrorCode();
            Logger.logError("SEC_SDK-ttm", "\u52a0\u7b7e\u5931\u8d25\uff1a" + error);
        }

        long endSignTime = System.currentTimeMillis();
        if (TrustedTerminalUtils.shouldSample(error)) {
            String costTime = String.valueOf(endSignTime - startSignTime);
            String errorCode = String.valueOf(error);
            HashMap<String, String> params = new HashMap<>();
            params.put("cost", costTime);
            params.put("error", errorCode);
            EventReporter.report("SafeSignatureModule", "sign", "0", params);
        }

        return signData;
    }
}
