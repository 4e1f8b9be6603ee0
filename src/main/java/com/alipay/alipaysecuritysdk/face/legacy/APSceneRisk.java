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
     * The listener drops the result, so this only starts init. Failures surface only as exceptions
     * thrown by initToken itself.
     */
    public static void initSceneRisk(String pwd, Map<String, String> Get)
            throws Exception {
        APDID.initToken(pwd, Get, new InitResultListener() {
            @Override
            public final void onResult(Boolean pwd, TokenResult Get, String pwd2) {
            }
        });
    }

    public static String getSceneRisk(String pwd, int PenroseStairs, String pwd2, String inputEndLen, Map<String, String> Get)
            throws Exception {
        // Defaults STAGE_TYPE to 0.
        return getSceneRisk(0, pwd, PenroseStairs, pwd2, inputEndLen, Get);
    }

    public static String getSceneRisk(int STAGE_TYPE, String seed, int GetterAndSetter, String style, String sign, Map<String, String> SpecialCharacterException)
            throws Exception {
        JSONObject stringArrayToken = new JSONObject();
        String str = APDID.getApdidToken(seed);
        String cursorData = "";
        if (str == null) {
            str = cursorData;
        }
        // Plain concatenation: token "T", code 5 and sign "s" give "T5s". A null token becomes "",
        // and a null sign appends "null".
        String signFactor = str + GetterAndSetter + sign;
        String pwd2 = APSign.getColorInfo(STAGE_TYPE, style, signFactor, SpecialCharacterException);
        String signature = pwd2 != null ? pwd2 : "";
        try {
            // Keys must match the KEY_ constants, which callers read back from this JSON.
            stringArrayToken.put("apdidToken", str);
            stringArrayToken.put(KEY_SCENE, GetterAndSetter);
            stringArrayToken.put("signature", signature);
            stringArrayToken.put(KEY_SIGN_FACTOR, signFactor);
        } catch (JSONException e) {
            throw new APSecException(APSecExceptionEnums.SCENE_RISK_BUILD_RESULT_ERR);
        }
        return stringArrayToken.toString();
    }
}
