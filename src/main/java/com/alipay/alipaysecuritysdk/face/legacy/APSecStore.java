/*
 * Keeps the secure-store API in place but unsupported: setting, getting and deleting each throw an
 * APSecException with UNSUPPORTED_FUNCTION before using any argument, so callers must treat every
 * call as failing.
 */
package com.alipay.alipaysecuritysdk.face.legacy;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecExceptionEnums;
import com.alipay.alipaysecuritysdk.common.legacy.model.SecStoreResult;

public class APSecStore {
    public static int setSafeStore(String pwd, String Get, String inputEndLen)
            throws Exception {
        throw new APSecException(APSecExceptionEnums.UNSUPPORTED_FUNCTION);
    }

    public static SecStoreResult getSafeStore(String inputEndLen, String s)
            throws Exception {
        throw new APSecException(APSecExceptionEnums.UNSUPPORTED_FUNCTION);
    }

    public static int delSafeStore(String inputEndLen, String pwd2)
            throws Exception {
        throw new APSecException(APSecExceptionEnums.UNSUPPORTED_FUNCTION);
    }
}
