/*
 * Provides a deprecated singleton-style facade that forwards token requests to ApdidManager and
 * keeps its exceptions from reaching callers. Callers get the shared instance through either
 * getInstance overload. They then call getApdidToken for the token string, or getTokenResult for a
 * copy of four token fields in the nested TokenResult.
 */
package com.alipay.alipaysecuritysdk.apdid.legacy.face;

import android.content.Context;

import com.alipay.alipaysecuritysdk.apdid.legacy.manager.ApdidManager;
import com.alipay.alipaysecuritysdk.modules.y.Logger;

@Deprecated
public class APSecuritySdk
{

    private static final String TAG = "Deprecated_APSecuritySdk";
    /**
     * Created lazily and shared by both getInstance overloads.
     */
    private static APSecuritySdk mInstance;

    /**
     * The constructor is public, so code can also create instances apart from the shared one.
     */
    public APSecuritySdk()
    {

    }

    /**
     *
     * @return instance of APSecuritySdk
     */
    @Deprecated
    public static APSecuritySdk getInstance()
    {
         // Double-checked creation: the outer test skips locking once the instance exists, and the
         // inner test under the class lock keeps two threads that both saw null from each creating
         // an instance.
         if (mInstance == null) {
             synchronized (APSecuritySdk.class) {
                 if (mInstance == null) {
                     mInstance = new APSecuritySdk();
                 }
             }
         }
         return mInstance;
    }

    /**
     *
     * @return instance of APSecuritySdk
     */
    @Deprecated
    public static APSecuritySdk getInstance(Context context)
    {
        // The context argument is not used; this overload returns the same instance as
        // getInstance().
        if (mInstance == null) {
            synchronized (APSecuritySdk.class) {
                if (mInstance == null) {
                    mInstance = new APSecuritySdk();
                }
            }
        }
        return mInstance;
    }

    /**
     * Get apdid token
     * @return The apdid token, empty if an error happened.
     */
    @Deprecated
    public String getApdidToken()
    {
        String apdidToken = "";
        // Only Exception is caught, so an Error from ApdidManager still propagates to the caller.
        try {
            apdidToken = ApdidManager.getInstance().getApdidToken();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logException(TAG, "getApdidToken error happened", e);
        }
        return apdidToken;
    }

    /**
     * Get token result
     * @return TokenResult, with empty fields if an error happened.
     */
    @Deprecated
    public synchronized TokenResult getTokenResult() {
        // The fields start as null, so on failure the caller gets a TokenResult whose fields are
        // null, not empty strings.
        TokenResult localTokenResult = new TokenResult();
        try {
            // Any exception here, including one from a null result, happens before the first field
            // is copied. Either all four fields are copied or none are.
            com.alipay.alipaysecuritysdk.common.legacy.model.TokenResult tokenResult = ApdidManager.getInstance().getTokenResult();
            localTokenResult.apdidToken = tokenResult.apdidToken;
            localTokenResult.apdid = tokenResult.apdid;
            localTokenResult.clientKey = tokenResult.clientKey;
            localTokenResult.umidToken = tokenResult.umidToken;
        } catch (Exception e) {
            e.printStackTrace();
            Logger.logException(TAG, "getTokenResult error happened", e);
        }
        return localTokenResult;
    }

    /**
     * This is an inner, non-static class, so each instance is tied to an enclosing APSecuritySdk.
     */
    @Deprecated
    public class TokenResult
    {
        public String apdidToken;
        public String apdid;
        public String clientKey;
        public String umidToken;
    }
}
