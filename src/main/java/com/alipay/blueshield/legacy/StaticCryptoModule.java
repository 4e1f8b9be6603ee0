/*
 * Encrypts and decrypts data through one native bridge call, in raw-byte, Base64 and String forms.
 * Each public method calls doEncrypt or doDecrypt, which fix the operation code passed to
 * doTrustedStaticCrypto. It catches an EdgeException into an error code and returns null on
 * failure. It then reports cost, error code and the switch value read in initialize through
 * EventReporter when TrustedTerminalUtils.shouldSample returns true for the code. If initialize
 * has not run, the reported switch stays 0.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class StaticCryptoModule implements IStaticCryptoModule {

    private Context context;
    /**
     * Filled from global config by initialize. In this class it appears only as the "switch"
     * report parameter and does not change how any crypto call runs.
     */
    private int cryptoSwitch = 0;

    @Override
    public int initialize(Context context) {
        this.context = context;
        // A missing or non-numeric value makes parseInt throw, and the catch falls back to 0. For
        // example "1" gives 1, while "abc" or null gives 0.
        String switchValue = GlobalConfig.getGlobalSwitch("edge_security_guard_crypto_switch");
        try {
            this.cryptoSwitch = Integer.parseInt(switchValue);
        } catch (Throwable throwable) {
            this.cryptoSwitch = 0;
        }
        return 0;
    }

    @Override
    public byte[] encrypt(int cryptoType, String key, byte[] data, String extra) {
        long startTime = System.currentTimeMillis();
        byte[] result = null;
        int error = 0;
        try {
            // Flag 0 selects the non-Base64 form; encryptBase64 passes 1 for the same operation.
            result = doEncrypt(cryptoType, 0, key, data, extra);
        } catch (EdgeException edgeException) {
            error = edgeException.getErrorCode();
            Logger.logError("SEC_SDK-ttm", "\u9759\u6001\u52a0\u89e3\u5bc6\u5931\u8d25\uff1a" + edgeException.getErrorCode());
        }
        long endTime = System.currentTimeMillis();
        // Timing covers the whole attempt, failures included. error is 0 on success and the native
        // error code otherwise.
        if (TrustedTerminalUtils.shouldSample(error)) {
            String costTime = String.valueOf(endTime - startTime);
            String errorCode = String.valueOf(error);
            HashMap<String, String> params = new HashMap<>();
            params.put("cost", costTime);
            params.put("error", errorCode);
            params.put("switch", String.valueOf(this.cryptoSwitch));
            EventReporter.report("StaticCryptoModule", "encrypt", "0", params);
        }
        return result;
    }

    @Override
    public byte[] decrypt(int cryptoType, String key, byte[] data, String extra) {
        long startTime = System.currentTimeMillis();
        byte[] result = null;
        int error = 0;
        try {
            // Same as encrypt but routed through doDecrypt, so the native call gets the decrypt
            // operation code.
            result = doDecrypt(cryptoType, 0, key, data, extra);
        } catch (EdgeException edgeException) {
            error = edgeException.getErrorCode();
            Logger.logError("SEC_SDK-ttm", "\u9759\u6001\u52a0\u89e3\u5bc6\u5931\u8d25\uff1a" + edgeException.getErrorCode());
        }
        long endTime = System.currentTimeMillis();
        if (TrustedTerminalUtils.shouldSample(error)) {
            String costTime = String.valueOf(endTime - startTime);
            String errorCode = String.valueOf(error);
            HashMap<String, String> params = new HashMap<>();
            params.put("cost", costTime);
            params.put("error", errorCode);
            params.put("switch", String.valueOf(this.cryptoSwitch));
            EventReporter.report("StaticCryptoModule", "decrypt", "0", params);
        }
        return result;
    }

    @Override
    public byte[] encryptBase64(int cryptoType, String key, byte[] data, String extra) {
        long startTime = System.currentTimeMillis();
        byte[] result = null;
        int error = 0;
        try {
            // Flag 1 asks the native call for the Base64 variant of encryption.
            result = doEncrypt(cryptoType, 1, key, data, extra);
        } catch (EdgeException edgeException) {
            error = edgeException.getErrorCode();
            Logger.logError("SEC_SDK-ttm", "\u9759\u6001\u52a0\u89e3\u5bc6\u5931\u8d25\uff1a" + edgeException.getErrorCode());
        }
        long endTime = System.currentTimeMillis();
        if (TrustedTerminalUtils.shouldSample(error)) {
            String costTime = String.valueOf(endTime - startTime);
            String errorCode = String.valueOf(error);
            HashMap<String, String> params = new HashMap<>();
            params.put("cost", costTime);
            params.put("error", errorCode);
            params.put("switch", String.valueOf(this.cryptoSwitch));
            EventReporter.report("StaticCryptoModule", "encryptBase64", "0", params);
        }
        return result;
    }

    @Override
    public byte[] decryptBase64(int cryptoType, String key, byte[] data, String extra) {
        long startTime = System.currentTimeMillis();
        byte[] result = null;
        int error = 0;
        try {
            // Flag 1 with the decrypt operation, the Base64 counterpart of decrypt.
            result = doDecrypt(cryptoType, 1, key, data, extra);
        } catch (EdgeException edgeException) {
            error = edgeException.getErrorCode();
            Logger.logError("SEC_SDK-ttm", "\u9759\u6001\u52a0\u89e3\u5bc6\u5931\u8d25\uff1a" + edgeException.getErrorCode());
        }
        long endTime = System.currentTimeMillis();
        if (TrustedTerminalUtils.shouldSample(error)) {
            String costTime = String.valueOf(endTime - startTime);
            String errorCode = String.valueOf(error);
            HashMap<String, String> params = new HashMap<>();
            params.put("cost", costTime);
            params.put("error", errorCode);
            params.put("switch", String.valueOf(this.cryptoSwitch));
            EventReporter.report("StaticCryptoModule", "decryptBase64", "0", params);
        }
        return result;
    }

    @Override
    public String encryptStringBase64(int cryptoType, String key, String data, String extra) {
        byte[] resultBytes = null;
        long startTime = System.currentTimeMillis();
        String result = null;
        int error = 0;
        try {
            // The input string is encoded as UTF-8 before encryption. A null data string throws
            // NullPointerException, which neither catch block handles.
            resultBytes = doEncrypt(cryptoType, 1, key, data.getBytes("UTF-8"), extra);
            // A null native result leaves result null without setting error, so the report shows
            // error 0 for that case.
            if (resultBytes != null)
                result = new String(resultBytes);
        } catch (EdgeException edgeException) {
            error = edgeException.getErrorCode();
            Logger.logError("SEC_SDK-ttm", "\u9759\u6001\u52a0\u89e3\u5bc6\u5931\u8d25\uff1a" + edgeException.getErrorCode());
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            unsupportedEncodingException.printStackTrace();
            // 301 is this method's own code for a failed UTF-8 encoding, so it is sampled and
            // reported like a native error code.
            error = 301;
        }
        long endTime = System.currentTimeMillis();
        if (TrustedTerminalUtils.shouldSample(error)) {
            String costTime = String.valueOf(endTime - startTime);
            String errorCode = String.valueOf(error);
            HashMap<String, String> params = new HashMap<>();
            params.put("cost", costTime);
            params.put("error", errorCode);
            params.put("switch", String.valueOf(this.cryptoSwitch));
            EventReporter.report("StaticCryptoModule", "encryptStringBase64", "0", params);
        }
        return result;
    }

    @Override
    public String decryptStringBase64(int cryptoType, String key, String data, String extra) {
        byte[] resultBytes = null;
        long startTime = System.currentTimeMillis();
        String result = null;
        int error = 0;
        try {
            // The Base64 input text is passed as its UTF-8 bytes with flag 1. The decrypted bytes
            // are turned into a String with the platform default charset.
            resultBytes = doDecrypt(cryptoType, 1, key, data.getBytes("UTF-8"), extra);
            if (resultBytes != null)
                result = new String(resultBytes);
        } catch (EdgeException edgeException) {
            error = edgeException.getErrorCode();
            Logger.logError("SEC_SDK-ttm", "\u9759\u6001\u52a0\u89e3\u5bc6\u5931\u8d25\uff1a" + edgeException.getErrorCode());
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            unsupportedEncodingException.printStackTrace();
            error = 301;
        }
        long endTime = System.currentTimeMillis();
        if (TrustedTerminalUtils.shouldSample(error)) {
            String costTime = String.valueOf(endTime - startTime);
            String errorCode = String.valueOf(error);
            HashMap<String, String> params = new HashMap<>();
            params.put("cost", costTime);
            params.put("error", errorCode);
            params.put("switch", String.valueOf(this.cryptoSwitch));
            EventReporter.report("StaticCryptoModule", "decryptStringBase64", "0", params);
        }
        return result;
    }

    @Override
    public int finitialize() {
        return 0;
    }

    /**
     * Operation code 2 is what every encrypt variant sends to doTrustedStaticCrypto.
     */
    private byte[] doEncrypt(int cryptoType, int base64Flag, String key, byte[] data, String extra) throws EdgeException {
        return doTrustedStaticCrypto(2, cryptoType, base64Flag, key, data, extra);
    }

    /**
     * Operation code 1 is what every decrypt variant sends to doTrustedStaticCrypto.
     */
    private byte[] doDecrypt(int cryptoType, int base64Flag, String key, byte[] data, String extra) throws EdgeException {
        return doTrustedStaticCrypto(1, cryptoType, base64Flag, key, data, extra);
    }

    /**
     * Sends the operation, crypto type, Base64 flag, key and data in one bridge call and returns
     * its result cast to bytes. Exceptions are logged here and then rethrown, so callers can still
     * record the error code.
     */
    private byte[] doTrustedStaticCrypto(int operation, int cryptoType, int base64Flag, String key, byte[] data, String extra) throws EdgeException {
        byte[] result = null;
        try {
            result = (byte[]) EdgeNativeBridge.scpInvokeEvent(-637368573, operation, cryptoType, base64Flag, key, data);
        } catch (EdgeException edgeException) {
            // A zero error code skips this logging, but the exception is still rethrown, so the
            // caller returns null and reports error 0.
            if (edgeException.getErrorCode() != 0)
                Logger.logException("SEC_SDK-ttm", "\u9759\u6001\u52a0\u89e3\u5bc6\u5931\u8d25\uff1a", new TrustedException(edgeException.getErrorCode()));
            throw edgeException;
        }
        return result;
    }
}
