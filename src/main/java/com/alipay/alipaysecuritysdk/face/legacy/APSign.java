/*
 * Static entry points that pass color-info requests to SignManager after checking that init stored
 * a context in UserIdStore. The getColorInfo overloads funnel into the four-argument form, filling
 * in env 0 and, when no token is given, the biz token saved by init. That form checks the token,
 * runs initColorInfo, and turns a negative result into an APSecException carrying that code.
 * preColorInfo follows the same check-then-initialise pattern, and its map form flattens the map
 * to a string first.
 */
package com.alipay.alipaysecuritysdk.face.legacy;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecExceptionEnums;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.alipaysecuritysdk.modules.y.MapSerializer;
import com.alipay.alipaysecuritysdk.modules.y.StringUtils;
import com.alipay.alipaysecuritysdk.sign.legacy.manager.SignManager;

import java.util.Map;

public class APSign {
    public static final String MODE_ENHANCE = "1";
    public static final String MODE_NORMAL = "0";

    public static String getColorInfo(String data, Map<String, String> map) throws Exception {
        Logger.info("SEC_SDK-sign", "getColorInfo IN #1");
        if(!UserIdStore.getInstance().hasContext()){
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }

        // The token comes from the last init; the four-argument form throws BIZTOKEN_NULL if it is
        // blank.
        return getColorInfo(0, UserIdStore.getInstance().bizToken, data, map);
    }

    public static String getColorInfo(String bizToken, String data, Map<String, String> map) throws Exception {
        Logger.info("SEC_SDK-sign", "getColorInfo IN #2");
        if(!UserIdStore.getInstance().hasContext()){
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }

        if (StringUtils.isBlank(bizToken)) {
            throw new APSecException(APSecExceptionEnums.BIZTOKEN_NULL);
        }

        return getColorInfo(0, bizToken, data, map);
    }

    public static String getColorInfo(int env,  String bizToken, String data, Map<String, String> map) throws Exception {
        Logger.info("SEC_SDK-sign", "getColorInfo IN #3");
        if(!UserIdStore.getInstance().hasContext()){
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }
        if (StringUtils.isBlank(bizToken)) {
            throw new APSecException(APSecExceptionEnums.BIZTOKEN_NULL);
        }

        // initColorInfo runs on every call; a negative return becomes the exception code with an
        // empty message, and no color info is fetched.
        int ret = SignManager.getInstance().initColorInfo(env);
        if (ret < 0) {
            throw new APSecException(ret, "");
        }

        return SignManager.getInstance().getColorInfo(env, bizToken, data, map);
    }

    /**
     * 预先生成color信息
     */
    public static String preColorInfo(int idf,String data) throws APSecException {
        Logger.info("SEC_SDK-sign", "getColorInfo IN #3");

        if (!UserIdStore.getInstance().hasContext()) {
            throw new APSecException(APSecExceptionEnums.CONTEXT_NULL);
        }

        // Always initialises with env 0, whatever env other calls used.
        int ret = SignManager.getInstance().initColorInfo(0);
        if (ret < 0) {
            throw new APSecException(ret, "");
        }
        return SignManager.getInstance().preColorInfo(idf, data);
    }

    /**
     * 预先生成color信息
     */
    public static String preColorInfo(int idf,Map<String,String> map) throws APSecException {
        // A null or empty map sends an empty string instead of a serialised empty map.
        String data = "";
        if(null!= map && !map.isEmpty()){
            data = MapSerializer.serialize(map);
        }

        return preColorInfo(idf,data);
    }
}
