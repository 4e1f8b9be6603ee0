/*
 * Builds a scene-risk result as a JSON string. It obtains the apdid token through APDID, then
 * signs a factor built from the token, risk code and caller signature by way of
 * APSign.getColorInfo. It returns the token, risk code, signature and factor under fixed keys.
 * Initialization just starts APDID token init with a listener that ignores the outcome.
 */
package com.alipay.alipaysecuritysdk.face.legacy;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecExceptionEnums;
import com.alipay.alipaysecuritysdk.common.legacy.model.InitResultListener;
import com.alipay.alipaysecuritysdk.common.legacy.model.TokenResult;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class APSceneRisk {
    public static final String KEY_TOKEN = "apdidToken";
    public static final String KEY_SCENE = "solutionRiskCode";
    public static final String KEY_SIGN = "signature";
    public static final String KEY_SIGN_FACTOR = "signFactor";

    /**
     * Any failure is only known from an exception thrown before the listener is involved; results
     * delivered later are dropped.
     */
    public static void initSceneRisk(String appName, Map<String, String> cookie)
            throws Exception {
        APDID.initToken(appName, cookie, new InitResultListener() {
            @Override
            public final void onResult(Boolean success, TokenResult result, String code) {
            }
        });
    }

    public static String getSceneRisk(String appName, int riskCode, String bizToken, String sign, Map<String, String> map)
            throws Exception {
        // Defaults env to 0.
        return getSceneRisk(0, appName, riskCode, bizToken, sign, map);
    }

    public static String getSceneRisk(int env, String appName, int riskCode, String bizToken, String sign, Map<String, String> map)
            throws Exception {
        JSONObject result = new JSONObject();
        String apdidToken = APDID.getApdidToken(appName);
        if (apdidToken == null) {
            apdidToken = "";
        }
        // Plain string concatenation, for example token "T1", riskCode 7 and sign "ab" give
        // "T17ab"; a null sign appears as "null".
        String signFactor = apdidToken + riskCode + sign;
        String colorInfo = APSign.getColorInfo(env, bizToken, signFactor, map);
        // A null from the signer yields an empty signature rather than a missing key.
        String signature = colorInfo != null ? colorInfo : "";
        try {
            // Callers read these keys back from this JSON.
            result.put(KEY_TOKEN, apdidToken);
            result.put(KEY_SCENE, riskCode);
            result.put(KEY_SIGN, signature);
            result.put(KEY_SIGN_FACTOR, signFactor);
        } catch (JSONException e) {
            // A JSON failure is reported as SCENE_RISK_BUILD_RESULT_ERR instead of a
            // JSONException.
            throw new APSecException(APSecExceptionEnums.SCENE_RISK_BUILD_RESULT_ERR);
        }
        return result.toString();
    }
}
