/*
 * Public token entry points that check that a context is ready and then defer to ApdidManager.
 * Both init and update go through baseInitToken and differ only in forceReport. When tracing is
 * enabled and the config-sync switch is "1", init is postponed into a config-update listener that
 * fires after an RPC refresh. The token getters read the cached value and trigger a fresh init
 * when the app is not initializing and the cache is empty or the app is not inited. They fill a
 * blank token with a degrade token and record the elapsed time. The deprecated overloads
 * substitute ApdidManager.cacheAppName for the app name.
 */
package com.alipay.alipaysecuritysdk.face.legacy;

import com.alipay.alipaysecuritysdk.apdid.legacy.manager.ApdidManager;
import com.alipay.alipaysecuritysdk.common.legacy.config.ConfigManager;
import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecExceptionEnums;
import com.alipay.alipaysecuritysdk.common.legacy.model.InitResultListener;
import com.alipay.alipaysecuritysdk.common.legacy.model.TokenResult;
import com.alipay.alipaysecuritysdk.modules.core.TraceHelper;
import com.alipay.alipaysecuritysdk.modules.y.EventTracker;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.alipaysecuritysdk.modules.y.StringUtils;
import com.alipay.alipaysecuritysdk.modules.core.ConfigUpdateListener;

import java.util.Map;

public class APDID {
    public static void initToken(String appName, Map<String, String> cookie, InitResultListener listener)
            throws Exception {
        Logger.log("SEC_SDK-apdid", "initToken IN #1");

        if (!UserIdStore.getInstance().isContextReady()) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }
        baseInitToken(appName, cookie, false, listener);

    }

    public static void updateToken(String appName, Map<String, String> cookie, InitResultListener listener)
            throws Exception {
        Logger.log("SEC_SDK-apdid", "updateToken IN #1");
        if (!UserIdStore.getInstance().isContextReady()) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }
        baseInitToken(appName, cookie, true, listener);
    }

    /**
     * Throws CONTEXT_NULL also when the SDK has not been initialized for this app name, even if
     * the context itself is ready.
     */
    private static void baseInitToken(final String appName, final Map<String, String> inputParams, final boolean forceReport, final InitResultListener listener)
            throws Exception {
        if (!APSecuritySdk.getInstance().hasInited(appName)) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }
        String switchOpen = GlobalConfig.getGlobalSwitch("sync_config_switch");

        TraceHelper.getInstance();
        boolean isApset = TraceHelper.isEnabled();

        // when config sync is on, init the token only after the config has been refreshed
        if ((isApset) && (switchOpen.equals("1"))) {
            TraceHelper.getInstance();
            TraceHelper.mark();
            // The init then runs only inside onConigUpdated; an exception there is printed and
            // never reaches this caller or the listener.
            ConfigManager.getInstance().addConfigUpdatedListener(
                    new ConfigUpdateListener() {
                        @Override
                        public final void onConigUpdated() {
                            try {
                                ApdidManager.getInstance().baseInitToken(appName, inputParams, forceReport, listener);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
            ConfigManager.refreshConfigDataFromRpc(UserIdStore.getInstance().context, appName, true);
            return;
        }

        // Taken when tracing is off or the sync switch holds anything but "1".
        ApdidManager.getInstance().baseInitToken(appName, inputParams, forceReport, listener);
    }

    public static String getApdidToken(String appName) throws Exception {
        Logger.log("SEC_SDK-apdid", "getApdidToken IN #1");
        if (!UserIdStore.getInstance().isContextReady()) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }
        long startTime = System.currentTimeMillis();

        String token = ApdidManager.getInstance().getLocalToken(appName);
        // A re-init is skipped while one is already running for this app, so repeated reads during
        // init do not stack calls.
        if ((!ApdidManager.getInstance().isIniting(appName)) && (
                (StringUtils.isBlank(token))
                        || (!ApdidManager.getInstance().isInited(appName)))) {
            Logger.log("SEC_SDK-apdid", "token in cache is null, recall init");
            try {
                // Passes no cookie or listener; any failure, including a context check, is logged
                // and the read continues.
                initToken(appName, null, null);
            } catch (Exception e) {
                Logger.logError("SEC_SDK-apdid", "recall init error", e);
            }
            // token is not re-read after the re-init, so a blank cached value is replaced by a
            // degrade token built from the context and app name.
            if (StringUtils.isBlank(token)) {
                token = ApdidManager.genDegradeToken(UserIdStore.getInstance().context, appName);
            }
        }
        Logger.log("SEC_SDK-apdid", "apdidToken:  " + token);
        long currentTime = System.currentTimeMillis();
        // Records the elapsed milliseconds of the whole read, re-init included.
        EventTracker.track("client_token", "string_time", String.valueOf(currentTime - startTime));

        return token;
    }

    public static TokenResult getTokenResult(String appName) throws Exception {
        Logger.log("SEC_SDK-apdid", "getTokenResult IN #1");
        if (!UserIdStore.getInstance().isContextReady()) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }
        long startTime = System.currentTimeMillis();
        TokenResult tokenResult = ApdidManager.getInstance().getTokenResult(appName);
        if ((!ApdidManager.getInstance().isIniting(appName)) && (
                (tokenResult == null) || (!ApdidManager.getInstance().isInited(appName)))) {
            Logger.log("SEC_SDK-apdid", "token in cache is null, recall init");
            try {
                initToken(appName, null, null);
            } catch (Exception e) {

                Logger.logError("SEC_SDK-apdid", "recall init error", e);
            }
            // A null result is returned as null; only a non-null result with a blank apdidToken
            // gets a degrade token.
            if (tokenResult != null && StringUtils.isBlank(tokenResult.apdidToken)) {
                tokenResult.apdidToken = ApdidManager.genDegradeToken(UserIdStore.getInstance().context, appName);
            }
        }
        long currentTime = System.currentTimeMillis();
        EventTracker.track("client_token", "string_time", String.valueOf(currentTime - startTime));

        return tokenResult;
    }

    @Deprecated
    public static void initToken(Map<String, String> cookie, InitResultListener listener)
            throws Exception {
        // Fails with CONTEXT_NULL from baseInitToken if no app has been cached under cacheAppName.
        initToken(ApdidManager.cacheAppName, cookie, listener);
    }

    @Deprecated
    public static void updateToken(Map<String, String> cookie, InitResultListener listener)
            throws Exception {
        updateToken(ApdidManager.cacheAppName, cookie, listener);
    }

    @Deprecated
    public static String getApdidToken() throws Exception {
        return getApdidToken(ApdidManager.cacheAppName);
    }

    @Deprecated
    public static TokenResult getTokenResult() throws Exception {
        return getTokenResult(ApdidManager.cacheAppName);
    }
}
