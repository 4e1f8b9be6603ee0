/*
 * Keeps one shared instance that passes a process index and a parameter map to APSign.preColorInfo
 * and wraps the outcome in an SgomResult. The map is turned into a string with MapSerializer, and
 * a null or empty map becomes an empty string. Each step is logged. The context is only checked
 * for null and is not stored.
 */
package com.alipay.deviceid.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.face.legacy.APSign;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.MapSerializer;

import java.util.Map;

/**
 * Client for Android Deviceid Plugin SDK: get Sgom info.
 *
 */
public class SgomInfoClient {
    private static SgomInfoClient mInstance;

    private SgomInfoClient(Context context) {
        if(null == context){
            throw new IllegalArgumentException("SgomInfoClient initialization error: context is null.");
        }
    }

    /**
     * The first call creates the instance. Later calls return it and ignore their context
     * argument.
     */
    public static SgomInfoClient getInstance(Context context) {
        if(mInstance == null){
            synchronized (SgomInfoClient.class){
                if(mInstance == null){
                    mInstance = new SgomInfoClient(context);
                }
            }
        }
        return mInstance;
    }

    public static class SgomResult {
        public int resCode;
        public String resInfo;
    }

    /**
     * If preColorInfo returns, resCode stays 0. An APSecException sets resCode to its error code
     * and leaves resInfo empty. Other exception types are not caught here.
     */
    public SgomResult updateSgomInfo(int processIndex, Map<String, String> params) {
        // The process index is logged in hex, so 255 appears as ff.
        Logger.log("SEC_SDK-apdid", "updateSgomInfo called, action:" + Integer.toHexString(processIndex));

        SgomResult sgomResult = new SgomResult();
        sgomResult.resCode = 0;
        sgomResult.resInfo = "";

        String paramsStr = "";
        //params
        if (null != params && !params.isEmpty()) {
            paramsStr = MapSerializer.serialize(params);
        }

        Logger.log("SEC_SDK-apdid", "prepare color info will called, params:" + paramsStr);

        try {
            sgomResult.resInfo = APSign.preColorInfo(processIndex, paramsStr);
            Logger.log("SEC_SDK-apdid", "prepare color info called, return info:" + sgomResult.resInfo);
        } catch (APSecException exception) {
            Logger.log("SEC_SDK-apdid", "prepare color info called with exception, exception msg: " + exception.getMessage());
            sgomResult.resCode = exception.getErrorCode();
        }
        return sgomResult;
    }

}
