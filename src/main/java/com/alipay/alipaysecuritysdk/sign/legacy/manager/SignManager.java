/*
 * Provides the singleton that produces, prepares and initializes color info and schedules
 * color-code updates. When a static IDeviceColorModule is set it delegates to that module;
 * otherwise it calls SignJNIBridge directly. getInstance creates the instance once, registers it
 * with UserIdStore and, when the edge_device_color_code switch is non-empty, triggers a pull
 * update. GlobalConfig switches gate each path: bits of mraas_apsec_main_sign_switch gate
 * getColorInfo and preColorInfo, and bit 2 of edge_device_color_update_switch gates updates. Each
 * native call is bracketed by TraceHelper begin and end, and outcomes are reported through
 * EventReporter with cost and error extras.
 */
package com.alipay.alipaysecuritysdk.sign.legacy.manager;

import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.modules.y.ColorInfoService;
import com.alipay.alipaysecuritysdk.modules.y.ColorModuleInitializer;
import com.alipay.alipaysecuritysdk.modules.y.ColorUpdater;
import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.StringUtils;
import com.alipay.alipaysecuritysdk.modules.y.TaskExecutor;
import com.alipay.alipaysecuritysdk.modules.core.TraceHelper;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.alipaysecuritysdk.sign.legacy.bridge.SignJNIBridge;
import com.alipay.blueshield.legacy.IDeviceColorModule;
import com.alipay.blueshield.legacy.TrustedException;

import java.util.HashMap;
import java.util.Map;

public class SignManager implements ColorInfoService {
    public static final String MODE_ENHANCE = "1";
    public static final String UPDATE_CODE_SCENE_CONFIG = "config";
    public static final String UPDATE_CODE_SCENE_PULL = "pull";

    private static final String EDGE_APPID_KEY = "appid";
    private static final String EDGE_MODE_KEY = "mode";
    private static final String EDGE_TRACE_KEY = "edge-traceID";
    public static final String MODE_NORMAL = "0";
    /**
     * Step in milliseconds for the update delay loop.
     */
    private static final int SLEEP_SECTION = 50;
    /**
     * Volatile so that the double-checked locking in getInstance sees a fully built instance.
     */
    private static volatile SignManager mInstance;

    /**
     * When non-null, getInstance, initColorInfo and getColorInfo hand off to this module instead
     * of calling SignJNIBridge.
     */
    private static IDeviceColorModule deviceColorModule;

    /**
     * Makes initColorInfo send its init report only on the first call through this instance; later
     * calls still run but skip the report.
     */
    private boolean isInitRecorded = false;

    private SignManager() {

    }

    /**
     * Builds the instance under the class lock, with a second null check so that concurrent first
     * callers create only one.
     */
    public static SignManager getInstance() {
        if (mInstance == null) {
            synchronized (SignManager.class) {
                if (mInstance == null) {
                    mInstance = new SignManager();
                    // The new instance is stored in UserIdStore before any update is scheduled.
                    UserIdStore.getInstance().signManager = mInstance;
                    UserIdStore.getInstance();
                    // A missing or empty edge_device_color_code value skips the initial update in
                    // both branches.
                    String initCode = GlobalConfig.getGlobalSwitch("edge_device_color_code");
                    if (deviceColorModule != null) {
                        if (initCode != null && initCode.length() > 0) {
                            // The module's single-argument overload receives only the scene, not
                            // initCode.
                            deviceColorModule.updateColorCode(UPDATE_CODE_SCENE_PULL);
                        }
                    } else {
                        // Without a module, the initializer runs first, and the switch value is
                        // then passed to updateColorCode with the pull scene, which gives the 20
                        // second delay.
                        ColorModuleInitializer.getInstance().init();
                        if (initCode != null && initCode.length() > 0) {
                            mInstance.updateColorCode(UPDATE_CODE_SCENE_PULL, initCode);
                        }
                    }
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns without scheduling anything when bit 2 of edge_device_color_update_switch is set;
     * otherwise the work runs on TaskExecutor, so the caller does not wait.
     */
    @Override
    public void updateColorCode(final String scene, final String colorConfig) {
        if (isSwitchClose(2)) {
            return;
        }

        // The pull scene waits 20 s and any other scene 1 s; for example, pull gives 20000 ms,
        // which is 400 sleeps of 50 ms.
        final int delaySeconds = UPDATE_CODE_SCENE_PULL.equals(scene) ? 20 : 1;
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            final public void run() {
                try {
                    // wait before updating, in 50 ms slices
                    int time = delaySeconds * 1000;
                    // An interrupt during the sleep lands in the catch below, and the update is
                    // skipped.
                    while (time > 0) {
                        Thread.sleep(SLEEP_SECTION);
                        time -= SLEEP_SECTION;
                    }
                    double startTime = System.currentTimeMillis();
                    TraceHelper.getInstance();
                    TraceHelper.begin("8e81ac");
                    // colorConfig is passed as given, with no empty check; a nonzero errCode is
                    // reported with the scene, and a zero result reports nothing.
                    int errCode = ColorUpdater.updateCode(colorConfig);
                    TraceHelper.getInstance();
                    TraceHelper.end("8e81ac");
                    double costTime = System.currentTimeMillis() - startTime;
                    if (errCode != 0) {
                        String cost = String.valueOf(costTime);
                        String error = String.valueOf(errCode);
                        Map<String, String> extras = new HashMap<>();
                        extras.put("cost", cost);
                        extras.put("error", error);
                        EventReporter.report("color_info", "update", scene, extras);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * True when every bit of code is set in the switch. Example: switch 3 with code 2 gives 3 & 2
     * = 2, so it is closed. A missing or non-numeric switch value reads as 0, all open.
     */
    private boolean isSwitchClose(int code) {
        int switchCode = GlobalConfig.getGlobalSwitchInt("edge_device_color_update_switch", 0);
        return (switchCode & code) == code;
    }

    /**
     * Synchronized on the instance, so it cannot overlap getColorInfo. With a module set, that
     * module's result is returned, and a TrustedException is logged and turned into -1.
     */
    public synchronized int initColorInfo(int init) {
        if (deviceColorModule != null) {
            try {
                return deviceColorModule.initColorInfo(init);
            } catch (TrustedException error) {
                Logger.error("SEC_SDK-sign", "initColorInfo error " + error.getErrorMessage());
                return -1;
            }
        }
        Logger.info("SEC_SDK-sign", "initColorInfo start");
        String returnSalt = null;
        int errCode = 0;
        double startTime = System.currentTimeMillis();
        try {
            TraceHelper.getInstance();
            TraceHelper.begin("25f523");
            // Uses the user id stored in UserIdStore; an APSecException leaves returnSalt null and
            // keeps its error code.
            returnSalt = SignJNIBridge.initColorInfo(init, UserIdStore.getInstance().userId);
            TraceHelper.getInstance();
            TraceHelper.end("25f523");
        } catch (APSecException e) {
            errCode = e.getErrorCode();
        }
        boolean hasSalt = returnSalt != null && returnSalt.length() > 0;
        Logger.info("SEC_SDK-sign", "initColorInfo end - errCode : " + errCode + " salt : " + returnSalt);
        // The report holds the cost, the error code and the salt, with a null salt sent as an
        // empty string.
        if (!this.isInitRecorded) {
            double cost = System.currentTimeMillis() - startTime;
            Map<String, String> extras = new HashMap<>();
            extras.put("cost", String.valueOf(cost));
            extras.put("error", String.valueOf(errCode));
            extras.put("salt", StringUtils.orEmpty(returnSalt));
            EventReporter.report("color_info", "init", "", extras);
            this.isInitRecorded = true;
        }
        // Success means a non-empty salt: a null or empty salt returns -1 even when errCode is 0.
        if (hasSalt) {
            return 1;
        }
        return -1;
    }

    /**
     * Runs only when bit 2 of mraas_apsec_main_sign_switch is set, with a default of 7; for
     * example, switch 5 gives 5 & 2 = 0, so it returns "" without any native call. It is not
     * synchronized, and an APSecException from the bridge reaches the caller.
     */
    public String preColorInfo(int scene, String data) throws APSecException {
        int switchCode = GlobalConfig.getGlobalSwitchInt("mraas_apsec_main_sign_switch", 7);
        if (2 != (switchCode & 2)) {
            return "";
        }
        TraceHelper.getInstance();
        TraceHelper.begin("f379d2");
        String preColorInfo = SignJNIBridge.preColorInfo(scene, data);
        TraceHelper.getInstance();
        TraceHelper.end("f379d2");
        return preColorInfo;
    }

    /**
     * Requires bit 1 of mraas_apsec_main_sign_switch; the default 7 passes, while 6 gives 6 & 1 =
     * 0 and returns "" at once. With a module set, a TrustedException is rethrown as an
     * APSecException with the same code and message.
     */
    @Override
    public synchronized String getColorInfo(int type, String producer, String body, Map<String, String> options) throws APSecException {
        int switchCode = GlobalConfig.getGlobalSwitchInt("mraas_apsec_main_sign_switch", 7);
        if (1 != (switchCode & 1)) {
            return "";
        }
        if (deviceColorModule != null) {
            try {
                return deviceColorModule.getColorInfo(type, producer, body, options);
            } catch (TrustedException error) {
                throw new APSecException(error.getErrorCode(), error.getErrorMessage());
            }
        }
        Logger.info("SEC_SDK-sign", "getColorInfo start");
        String traceId = null;
        String appId = null;
        String modeValue = null;
        // Reads the trace, appid and mode entries but leaves them in the map, so the reports below
        // copy them again.
        if (options != null && !options.isEmpty()) {
            traceId = options.get(EDGE_TRACE_KEY);
            appId = options.get(EDGE_APPID_KEY);
            modeValue = options.get(EDGE_MODE_KEY);
        }
        String result = "";
        double startTime = System.currentTimeMillis();
        int modeInt = 0;
        // Only the exact string "1" selects mode 1; null or any other value gives 0.
        if (MODE_ENHANCE.equals(modeValue)) {
            modeInt = 1;
        }
        try {
            TraceHelper.getInstance();
            TraceHelper.begin("05f445");
            result = SignJNIBridge.getColorInfo(type, producer, body, modeInt);
            TraceHelper.getInstance();
            TraceHelper.end("05f445");
        } catch (APSecException e) {
            double cost = System.currentTimeMillis() - startTime;
            int bizLen = 0;
            if (body != null) {
                bizLen = body.length();
            }
            Map<String, String> extras = new HashMap<>();
            extras.put("cost", String.valueOf(cost));
            extras.put("error", String.valueOf(e.getErrorCode()));
            extras.put("bizlen", String.valueOf(bizLen));
            extras.put("retlen", "0");
            extras.put("trace", StringUtils.orEmpty(traceId));
            extras.put("appid", StringUtils.orEmpty(appId));
            extras.put("mode", String.valueOf(modeInt));
            // putAll runs last, so an option key overwrites the computed value; for example, mode
            // "2" sends modeInt 0 to native code but is reported as mode "2".
            if (!(options == null || options.isEmpty())) {
                extras.putAll(options);
            }
            EventReporter.report("color_info", "invoke", StringUtils.orEmpty(producer), extras);
            Logger.info("SEC_SDK-sign", "getColorInfo end " + extras);
            throw e;
        }
        double cost2 = System.currentTimeMillis() - startTime;
        int bizLen2 = 0;
        if (body != null) {
            bizLen2 = body.length();
        }
        int retLen = 0;
        // A null result counts as length 0.
        if (result != null) {
            retLen = result.length();
        }
        Map<String, String> status = new HashMap<>();
        status.put("cost", String.valueOf(cost2));
        status.put("error", "0");
        status.put("bizlen", String.valueOf(bizLen2));
        status.put("retlen", String.valueOf(retLen));
        status.put("trace", StringUtils.orEmpty(traceId));
        status.put("appid", StringUtils.orEmpty(appId));
        status.put("mode", String.valueOf(modeInt));
        // The log is written before the options are merged, so unlike the failure path it shows
        // only the computed fields.
        Logger.info("SEC_SDK-sign", "getColorInfo end " + status);
        if (options != null && !options.isEmpty()) {
            status.putAll(options);
        }
        EventReporter.report("color_info", "invoke", StringUtils.orEmpty(producer), status);
        return result;
    }
}
