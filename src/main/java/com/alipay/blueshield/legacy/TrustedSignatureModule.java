/*
 * Produces request signature headers for the caller's data by passing the key, auth code and UTF-8
 * bytes to native edge events, and returns them in a string map that also carries an error code
 * and the switch value used. initialize must run first, because it reads the sign and color
 * switches from global config and falls back to 0 when a value does not parse. getSign checks the
 * parameter map, then sends sign types 0 and 1 to a plain native signature, optionally followed by
 * a device color label. Type 4 goes to a lazily initialized native call that returns JSON with
 * sign, color and CA fields. Every failure, and a sampled share of successes, is reported with
 * type, data length, elapsed time and results.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;
import android.os.SystemClock;

import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class TrustedSignatureModule implements ITrustedSignatureModule {
    private static final int OPEN = 1;
    private Context context;
    private int colorSwitch = 0;
    private String colorSwitchStr = "0";
    /**
     * Result of the one-time native init used by sign type 4; 0 means not initialized yet, and any
     * other stored value stops the init from running again and is sent as the sample report's
     * code.
     */
    private volatile int initStatus = 0;
    /**
     * Default switch for calls whose params carry no signSwi; stays 0 when the configured string
     * is not an integer.
     */
    private int signSwitch = 0;
    private String signSwitchStr = "0";

    @Override // com.alipay.blueshield.legacy.ITrustedModule
    public int initialize(Context context) {
        this.context = context;
        // Both switches arrive from global config as strings; the parsed ints are what the signing
        // path reads.
        this.signSwitchStr = GlobalConfig.getGlobalSwitch("edge_security_guard_sign_switch");
        this.colorSwitchStr = GlobalConfig.getGlobalSwitch("edge_security_guard_color_switch");
        // Any parse failure, including a null string, leaves the switch at 0; for example "1"
        // gives 1 but "on" gives 0.
        try {
            this.signSwitch = Integer.parseInt(this.signSwitchStr);
        } catch (Throwable e) {
            this.signSwitch = 0;
        }
        try {
            this.colorSwitch = Integer.parseInt(this.colorSwitchStr);
        } catch (Throwable e) {
            this.colorSwitch = 0;
        }
        return 0;
    }

    /**
     * Requires signType (Integer), appKey and signData (String); authCode and signSwi are
     * optional. The returned map is never null and always holds x-djy-error and x-sg-switch: 401
     * means missing or mistyped arguments, 402 an unknown sign type, and other nonzero codes come
     * from the native layer.
     */
    @Override // com.alipay.blueshield.legacy.ITrustedSignatureModule
    public HashMap<String, String> getSign(HashMap<String, Object> params) {
        HashMap<String, String> result = null;
        // Starts at 401 so every early exit (null params, a missing key, a failed cast, or a
        // missing api for type 4) reports bad arguments without setting it again.
        int errorCode = 401;
        int signType = -1;
        int dataLength = 0;
        // -1 in the x-sg-switch header shows the arguments were rejected before a switch was
        // resolved.
        int switchValue = -1;
        long elapsedRealtime = SystemClock.elapsedRealtime();
        if (params != null) {
            Object typeObj = params.get("signType");
            Object appKeyObj = params.get("appKey");
            Object signDataObj = params.get("signData");
            if (!(typeObj == null || appKeyObj == null || signDataObj == null)) {
                Object authCodeObj = params.get("authCode");
                Object switchObj = params.get("signSwi");
                String appKey = null;
                String authCode = null;
                String signData = null;
                boolean validArgs = false;
                // The casts run together; a wrong type for any of them, such as signType passed as
                // a String, throws ClassCastException, leaves validArgs false and keeps 401.
                try {
                    signType = ((Integer) typeObj).intValue();
                    appKey = (String) appKeyObj;
                    signData = (String) signDataObj;
                    dataLength = signData.length();
                    // A caller-supplied signSwi takes precedence over the configured default for
                    // this call.
                    switchValue = switchObj != null ? ((Integer) switchObj).intValue() : this.signSwitch;
                    // A missing authCode becomes the empty string, so the native call always
                    // receives a non-null value.
                    authCode = authCodeObj != null ? (String) authCodeObj : "";
                    validArgs = true;
                } catch (Throwable e) {
                    // wrong argument types are reported as 401
                }
                if (validArgs) {
                    switch (signType) {
                        case 0:
                        case 1:
                            // If the native sign throws, the break leaves result null, so no color
                            // is added and the exception's code is reported.
                            try {
                                result = compatSecurityGuardSign(signType, appKey, authCode, signData, switchValue);
                            } catch (EdgeException e) {
                                errorCode = e.getErrorCode();
                                break;
                            }
                            // Color is added only after a successful sign; result is non-null here
                            // because doTrustedSecurityGuardSign always returns a new map.
                            appendDeviceColor(result);
                            errorCode = 0;
                            break;
                        case 4: {
                            long initStart = 0L;
                            try {
                                initStart = SystemClock.elapsedRealtime();
                                // The native init runs only while initStatus is still 0; its
                                // integer result is cached, so later type-4 calls skip it.
                                if (this.initStatus == 0) {
                                    this.initStatus = ((Integer) EdgeNativeBridge.scpInvokeEvent(-2024760659)).intValue();
                                }
                                SystemClock.elapsedRealtime();
                            } catch (EdgeException e) {
                                errorCode = e.getErrorCode();
                                Logger.info("SEC_SDK-ttm", "sign blushield init failed：" + errorCode + " cost: " + (SystemClock.elapsedRealtime() - initStart));
                                break;
                            }
                            Object envObj = params.get("env");
                            Object apiObj = params.get("api");
                            // Type 4 also needs an api string; without it the call ends with 401
                            // and no signature.
                            if (apiObj == null) {
                                break;
                            }
                            int env;
                            String api;
                            try {
                                // env defaults to 0 when absent; a non-Integer env or a non-String
                                // api ends the call with 401.
                                env = envObj != null ? ((Integer) envObj).intValue() : 0;
                                api = (String) apiObj;
                            } catch (Throwable e) {
                                break;
                            }
                            try {
                                result = computeTrustedSign(signType, env, api, appKey, authCode, signData);
                                errorCode = 0;
                            } catch (EdgeException e) {
                                errorCode = e.getErrorCode();
                            }
                            break;
                        }
                        default:
                            // Any value other than 0, 1 or 4, negatives included, is rejected as
                            // 402.
                            errorCode = 402;
                            break;
                    }
                }
            }
        }
        if (errorCode != 0) {
            Logger.info("SEC_SDK-ttm", "sign blushield get sign failed：" + errorCode);
        }
        // Error paths leave result null, so an empty map is created to carry the status headers.
        if (result == null) {
            result = new HashMap<>();
        }
        // Example: signType 7 with a configured switch of 0 returns only {x-djy-error=402,
        // x-sg-switch=0}.
        result.put("x-djy-error", String.valueOf(errorCode));
        result.put("x-sg-switch", String.valueOf(switchValue));
        long cost = SystemClock.elapsedRealtime() - elapsedRealtime;
        // Failures are always reported and successes at the configured sample rate; sign and color
        // may be null here when the call failed or color was off.
        if (TrustedTerminalUtils.shouldSample(errorCode)) {
            String initStatusValue = String.valueOf(this.initStatus);
            String errorValue = String.valueOf(errorCode);
            HashMap sampleInfo = new HashMap();
            sampleInfo.put("type", String.valueOf(signType));
            sampleInfo.put("length", String.valueOf(dataLength));
            sampleInfo.put("cost", String.valueOf(cost));
            sampleInfo.put("error", errorValue);
            sampleInfo.put("switch", String.valueOf(switchValue));
            sampleInfo.put("sign", result.get("x-djy-sign"));
            sampleInfo.put("color", result.get("x-djy-color"));
            EventReporter.report("TrustedSignatureModule", "getSign", initStatusValue, sampleInfo);
        }
        return result;
    }

    /**
     * Adds x-djy-color as a JSON object {"x": label} only when the color switch is exactly 1; any
     * exception from the label lookup or the JSON building is printed, and the sign result is kept
     * without color.
     */
    private void appendDeviceColor(HashMap<String, String> signResult) {
        if (1 != this.colorSwitch) {
            return;
        }
        try {
            String colorLabel = UserIdStore.getInstance().deviceColorProvider.getColorLabel(0, UserIdStore.getInstance().bizToken, null);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("x", colorLabel);
            signResult.put("x-djy-color", jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override // com.alipay.blueshield.legacy.ITrustedModule
    public int finitialize() {
        return 0;
    }

    /**
     * Sends type, env, api, key, auth code and UTF-8 data to one native event and expects a JSON
     * string back. x-djy-sign and x-djy-color must both be present, otherwise the JSONException
     * becomes 403, while x-djy-ca defaults to the empty string. A native failure is rethrown as
     * TrustedException with the same code.
     */
    private HashMap<String, String> computeTrustedSign(int signType, int env, String api, String appKey, String authCode, String signData) throws EdgeException {
        HashMap<String, String> result = new HashMap<>();
        byte[] dataBytes;
        try {
            dataBytes = signData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            // A charset failure is reported as the bad-argument code 401.
            throw new TrustedException(401);
        }
        String response;
        try {
            response = (String) EdgeNativeBridge.scpInvokeEvent(-1278760675, Integer.valueOf(signType), Integer.valueOf(env), api, appKey, authCode, dataBytes);
        } catch (EdgeException e) {
            throw new TrustedException(e.getErrorCode());
        }
        try {
            JSONObject jsonObject = new JSONObject(response);
            result.put("x-djy-sign", jsonObject.getString("x-djy-sign"));
            result.put("x-djy-color", jsonObject.getString("x-djy-color"));
            result.put("x-djy-ca", jsonObject.optString("x-djy-ca", ""));
            // A CA error in the response is only reported and does not fail the signature; any
            // failure while reporting it is swallowed.
            if (jsonObject.has("x-djy-ca-error")) {
                try {
                    EventReporter.reportError("11", api, jsonObject.getString("x-djy-ca-error"));
                } catch (Throwable e) {
                    e.toString();
                }
            }
            return result;
        } catch (JSONException e) {
            throw new TrustedException(403);
        }
    }

    /**
     * Used by getSign for sign types 0 and 1; returns whatever doTrustedSecurityGuardSign builds.
     */
    private HashMap<String, String> compatSecurityGuardSign(int signType, String appKey, String authCode, String signData, int switchValue) throws EdgeException {
        return doTrustedSecurityGuardSign(signType, appKey, authCode, signData);
    }

    /**
     * Builds a map holding only x-djy-sign, the string the native event returns for the type, key,
     * auth code and UTF-8 data; a native error is rethrown as TrustedException with the same code.
     */
    private HashMap<String, String> doTrustedSecurityGuardSign(int signType, String appKey, String authCode, String signData) throws EdgeException {
        HashMap<String, String> result = new HashMap<>();
        byte[] dataBytes;
        try {
            dataBytes = signData.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new TrustedException(401);
        }
        try {
            result.put("x-djy-sign", (String) EdgeNativeBridge.scpInvokeEvent(719963126, Integer.valueOf(signType), appKey, authCode, dataBytes));
            return result;
        } catch (EdgeException e) {
            throw new TrustedException(e.getErrorCode());
        }
    }
}
