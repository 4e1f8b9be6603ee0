/*
 * Wraps a CryptoInstance obtained from CryptoManager to encrypt and decrypt byte arrays.
 * initialize must run first; until it succeeds, encrypt and decrypt return null. Initialization
 * and each encrypt or decrypt call report cost and error through EventReporter when
 * TrustedTerminalUtils.shouldSample allows it, and finitialize releases the instance.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.y.CryptoInstance;
import com.alipay.alipaysecuritysdk.modules.y.CryptoManager;
import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.alipaysecuritysdk.modules.y.Logger;

import java.util.HashMap;

public class DynamicCryptoModule implements IDynamicCryptoModule {
    /**
     * Set by initialize; stays null if the lookup returned null.
     */
    CryptoInstance cryptoInstance = null;

    @Override
    public int initialize(Context context) {
        int errCode;
        long startTime = System.currentTimeMillis();
        this.cryptoInstance = CryptoManager.getInstance().getCryptoInstance();
        errCode = this.cryptoInstance != null ? 0 : -1;
        if (errCode != 0) {
            Logger.warn("SEC_SDK-ttm",
                    "\u52a8\u6001\u52a0\u89e3\u5bc6\u521d\u59cb\u5316\u5931\u8d25\uff1a",
                    new TrustedException(-1));
        }
        long cost = System.currentTimeMillis() - startTime;
        // Whether the event is reported is decided by shouldSample for this error code.
        if (TrustedTerminalUtils.shouldSample(errCode)) {
            String cost2 = String.valueOf(cost);
            String error = String.valueOf(errCode);
            HashMap<String, String> extras = new HashMap<>();
            extras.put("cost", cost2);
            extras.put("error", error);
            EventReporter.reportModuleEvent("DynamicCryptoModule", "initialize", String.valueOf(errCode), extras);
        }
        return errCode;
    }

    @Override
    public int finitialize() {
        if (this.cryptoInstance != null) {
            this.cryptoInstance.release();
        }
        return 0;
    }

    @Override
    public byte[] encrypt(byte[] content) {
        if (this.cryptoInstance == null || content == null) {
            return null;
        }
        byte[] result = null;
        long startTime = System.currentTimeMillis();
        result = this.cryptoInstance.encrypt(content);
        long costTime = System.currentTimeMillis() - startTime;
        // The report carries error 0 and the input length in bytes; for example, a 16-byte input
        // reports length 16.
        if (TrustedTerminalUtils.shouldSample(0)) {
            String cost = String.valueOf(costTime);
            String error = String.valueOf(0);
            String len = String.valueOf(content.length);
            HashMap<String, String> extras = new HashMap<>();
            extras.put("cost", cost);
            extras.put("error", error);
            extras.put("length", len);
            EventReporter.reportModuleEvent("DynamicCryptoModule", "encrypt", "0", extras);
        }
        return result;
    }

    @Override
    public byte[] decrypt(byte[] content) {
        if (this.cryptoInstance == null || content == null) {
            return null;
        }
        byte[] result = null;
        long startTime = System.currentTimeMillis();
        result = this.cryptoInstance.decrypt(content);
        long costTime = System.currentTimeMillis() - startTime;
        if (TrustedTerminalUtils.shouldSample(0)) {
            String cost = String.valueOf(costTime);
            String error = String.valueOf(0);
            String len = String.valueOf(content.length);
            HashMap<String, String> extras = new HashMap<>();
            extras.put("cost", cost);
            extras.put("error", error);
            extras.put("length", len);
            EventReporter.reportModuleEvent("DynamicCryptoModule", "decrypt", "0", extras);
        }
        return result;
    }
}
