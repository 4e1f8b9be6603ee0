/*
 * Keeps the edge entry points callable but unsupported: each method throws an APSecException with
 * UNSUPPORTED_FUNCTION on every call, whatever its arguments.
 */
package com.alipay.alipaysecuritysdk.face.legacy;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecExceptionEnums;

import java.util.Map;

public class APEdge {
    public static void setAppName(String appName)
            throws APSecException {
        throw new APSecException(APSecExceptionEnums.UNSUPPORTED_FUNCTION);
    }

    public static void postEvent(Map<String, String> event)
            throws APSecException {
        throw new APSecException(APSecExceptionEnums.UNSUPPORTED_FUNCTION);
    }
}
