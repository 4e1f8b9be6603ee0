/*
 * Reads a custom value for a key from native storage through one bridge call and returns null when
 * that call throws. When TrustedTerminalUtils.shouldSample returns true for the error code, it
 * reports the call's cost, its error code and a store switch read from global config in
 * initialize. Until initialize runs, the reported switch is 0.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import java.util.HashMap;

public class StaticStoreModule implements IStaticStoreModule {

    private Context context;
    /**
     * Appears only in the "switch" report parameter; it does not affect the lookup.
     */
    private int storeSwitch = 0;

    @Override
    public int initialize(Context context) {
        this.context = context;
        // Parsing failure, including a missing value, leaves the switch at 0 through the catch
        // below.
        String switchValue = GlobalConfig.getGlobalSwitch("edge_security_guard_store_switch");
        try {
            this.storeSwitch = Integer.parseInt(switchValue);
        } catch (Throwable throwable) {
            this.storeSwitch = 0;
        }
        return 0;
    }

    @Override
    public String getCustomData(String key, String extra) {
        String result = null;
        long startTime = System.currentTimeMillis();
        int error = 0;
        try {
            // On EdgeException result stays null and the native error code is logged and kept for
            // the report.
            result = doTrustedStaticStore(key, extra);
        } catch (EdgeException edgeException) {
            error = edgeException.getErrorCode();
            Logger.logError("SEC_SDK-ttm", "\u9759\u6001\u5b58\u50a8\u83b7\u53d6\u5931\u8d25\uff1a" + edgeException.getErrorCode());
        }
        long endTime = System.currentTimeMillis();
        if (TrustedTerminalUtils.shouldSample(error)) {
            String costTime = String.valueOf(endTime - startTime);
            String errorCode = String.valueOf(error);
            HashMap<String, String> params = new HashMap<>();
            params.put("cost", costTime);
            params.put("error", errorCode);
            params.put("switch", String.valueOf(this.storeSwitch));
            EventReporter.report("StaticStoreModule", "getCustomData", "0", params);
        }
        return result;
    }

    @Override
    public int finitialize() {
        return 0;
    }

    private String doTrustedStaticStore(String key, String extra) throws EdgeException {
        // key and extra are passed through unchanged, and the native result is cast straight to
        // String.
        return (String) EdgeNativeBridge.scpInvokeEvent(-924719318, key, extra);
    }
}
