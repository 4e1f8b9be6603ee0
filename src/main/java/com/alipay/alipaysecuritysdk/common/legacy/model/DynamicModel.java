/*
 * Holds the dynamic-detection configuration parsed from a JSON object, using fastjson field
 * bindings. jsonObject2DynamicModel accepts either full key names or one-letter aliases; aliases
 * are rewritten through a lazily built shared map before binding. The is*Upload and isDynamicCheck
 * predicates turn the raw string fields into numbers through the getters to decide which uploads
 * apply.
 */
package com.alipay.alipaysecuritysdk.common.legacy.model;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.StringUtils;

import java.util.HashMap;
import java.util.Map;

public class DynamicModel {

    /**
     * These are possible numeric values of dynamicCmd as returned by getCmd; isApdidUpload tests
     * MODE_APDID (3) and MODE_DVM_APDID (6).
     */
    public static final int MODE_DYN = 0;
    public static final int MODE_VM = 1;
    public static final int MODE_MAPS = 2;
    public static final int MODE_APDID = 3;
    public static final int MODE_ENVID = 4;
    public static final int MODE_DVM = 5;
    public static final int MODE_DVM_APDID = 6;
    public static final int MODE_DVM_ENVID = 7;
    public static final int MODE_DVM_DJY = 10;
    public static final int MODE_DVM_DJYSIGN = 11;

    public static final String KEY_DYNAMIC_OS = "os";
    public static final String KEY_DYNAMIC_TRACE = "dynamicTrace";
    public static final String KEY_DYNAMIC_CONFIG = "dynamicConfig";
    public static final String KEY_DYNAMIC_CMD = "dynamicCmd";
    public static final String KEY_DYNAMIC_NUM = "dynamicNum";
    public static final String KEY_DYNAMIC_INTERVAL = "dynamicInterval";
    public static final String KEY_ADYNAMIC_SWI = "aDynamicSwi";
    public static final String KEY_DEPENDENCY_MODE = "dependencyMode";
    public static final String KEY_RESULT_TYPE = "resultType";
    public static final String KEY_OPERATION_TYPES = "operationTypes";
    public static final String KEY_DYNAMIC_DATA = "dynamicData";
    public static final String KEY_DYNAMIC_EXPIRE = "dynamicExpire";
    public static final String KEY_VM_CODE = "vmCode";
    public static final String KEY_VM_CODE64 = "vmCode64";

    //[缩写key，正常key] 在json对象和java对象的数据转换时，key的转换需要在别名和正常key之间转换，下面定义了别名，具体参考jsonObject2DynamicModel方法
    public static final String KEY_ABBR_OPERATION_TYPES = "ot";
    public static final String KEY_ABBR_VM_CODE = "vc";
    public static final String KEY_ABBR_VM_CODE64 = "v6";
    public static final String KEY_ABBR_DYNAMIC_OS = "o";
    public static final String KEY_ABBR_DYNAMIC_TRACE = "t";
    public static final String KEY_ABBR_DYNAMIC_NUM = "n";
    public static final String KEY_ABBR_DYNAMIC_INTERVAL = "i";
    public static final String KEY_ABBR_ADYNAMIC_SWI = "s";
    public static final String KEY_ABBR_DYNAMIC_CMD = "c";
    public static final String KEY_ABBR_DYNAMIC_CONFIG = "m";
    public static final String KEY_ABBR_DYNAMIC_EXPIRE = "e";
    public static final String KEY_ABBR_DEPENDENCY_MODE = "d";

    /**
     * These are the resultType values accepted by isDynUpload; isApdidUpload accepts only "mix" or
     * a null type.
     */
    private static final String TYPE_MIX = "mix";
    private static final String TYPE_DYNAMIC = "dynamic";

    /**
     * Maps each alias to its full key; it is built once by getNameMap and then shared by all
     * callers.
     */
    private static Map<String, String> ABBR_NAME_MAP;

    /**
     * appName has no JSON binding; it is set only through setAppName.
     */
    public String appName;
    @JSONField(name = KEY_DYNAMIC_OS)
    public String os;
    @JSONField(name = KEY_DYNAMIC_TRACE)
    public String dynamicTrace;
    @JSONField(name = KEY_DYNAMIC_NUM)
    public String dynamicNum;
    @JSONField(name = KEY_DYNAMIC_DATA)
    public String dynamicData;
    @JSONField(name = KEY_DYNAMIC_CONFIG)
    public String dynamicConfig;
    @JSONField(name = KEY_DYNAMIC_CMD)
    public String dynamicCmd;
    @JSONField(name = KEY_ADYNAMIC_SWI)
    public String aDynamicSwi;
    @JSONField(name = KEY_DEPENDENCY_MODE)
    public String dependencyMode;
    @JSONField(name = KEY_DYNAMIC_INTERVAL)
    public String dynamicInterval;
    @JSONField(name = KEY_DYNAMIC_EXPIRE)
    public String dynamicExpire;
    @JSONField(name = KEY_RESULT_TYPE)
    public String resultType;
    @JSONField(name = KEY_OPERATION_TYPES)
    public JSONArray operationTypes;
    @JSONField(name = KEY_VM_CODE)
    public String vmCode;
    @JSONField(name = KEY_VM_CODE64)
    public String vmCode64;

    /**
     * Requires a positive switch, a non-negative interval and a result type of "mix" or "dynamic".
     * For example, aDynamicSwi "1", dynamicInterval "0" and resultType "dynamic" give true. A null
     * aDynamicSwi yields -1 from getSwitch and gives false.
     */
    public boolean isDynUpload() {
        if (getSwitch() <= 0 || getInterval() < 0) {
            return false;
        }

        if (TYPE_MIX.equals(resultType) || TYPE_DYNAMIC.equals(resultType)) {
            return true;
        }

        return false;
    }

    /**
     * A null resultType passes the first check, so dynamicCmd "6" with no resultType returns true,
     * while resultType "dynamic" always returns false.
     */
    public boolean isApdidUpload() {
        if (resultType != null && !TYPE_MIX.equals(resultType)) {
            return false;
        }
        if (getCmd() == MODE_APDID || getCmd() == MODE_DVM_APDID) {
            return true;
        }
        return false;
    }

    /**
     * This uses the same condition as isVmUpload: a non-negative interval and a non-empty
     * dynamicConfig.
     */
    public boolean isMapsUpload() {
        return getInterval() >= 0 && !StringUtils.isEmpty(dynamicConfig);
    }

    public boolean isVmUpload() {
        return getInterval() >= 0 && !StringUtils.isEmpty(dynamicConfig);
    }

    public boolean isDynamicCheck() {
        return ! StringUtils.isEmpty(dynamicCmd);
    }

    /**
     * -1 is passed as the default here and in getInterval and getExpire, while getCmd passes 0.
     * The predicates' thresholds (greater than 0, at least 0) are set against these defaults.
     */
    public int getSwitch() {
        return StringUtils.toInt(aDynamicSwi, -1);
    }

    public int getInterval() {
        return StringUtils.toInt(dynamicInterval, -1);
    }

    public int getCmd() {
        return StringUtils.toInt(dynamicCmd, 0);
    }

    public String getTrace() {
        return StringUtils.nullToEmpty(dynamicTrace);
    }

    public String getOs() {
        return StringUtils.nullToEmpty(os);
    }

    public int getExpire() {
        return StringUtils.toInt(dynamicExpire, -1);
    }

    public JSONArray getOperationTypes() {
        return operationTypes;
    }

    public String getCmdString() {
        return StringUtils.nullToEmpty(dynamicCmd);
    }

    /**
     * Returns null for a null or empty object, for JSON that has neither "dynamicTrace" nor "t",
     * and when binding throws; the exception is logged. Full keys win: if "dynamicTrace" is
     * present, alias keys are not translated.
     */
    public static DynamicModel jsonObject2DynamicModel(JSONObject json) {
        DynamicModel dynamicModel = null;
        if (json == null || json.size() == 0) {
            return dynamicModel;
        }
        try {
            if (json.containsKey(KEY_DYNAMIC_TRACE)) {
                dynamicModel = json.toJavaObject(DynamicModel.class);
            } else if (json.containsKey(KEY_ABBR_DYNAMIC_TRACE)) {
                JSONObject temp = new JSONObject();
                Map<String, String> nameMap = getNameMap();
                // Aliases missing from the map are dropped. No alias exists for resultType or
                // dynamicData, so those fields stay null on this path.
                for (Map.Entry<String, Object> entrys : json.entrySet()) {
                    if (nameMap.containsKey(entrys.getKey())) {
                        temp.put(nameMap.get(entrys.getKey()), entrys.getValue());
                    }
                }
                dynamicModel = temp.toJavaObject(DynamicModel.class);
            }
        } catch (Exception e) {
            Logger.warn("djy_dy", "dynamicDetectingController: " + e);
        }
        return dynamicModel;
    }

    /**
     * The method returns the same map instance on every call after the first.
     */
    private static synchronized Map<String, String> getNameMap() {
        // The whole method holds the class lock, so no thread sees the map before it is fully
        // populated.
        if (ABBR_NAME_MAP == null) {
            ABBR_NAME_MAP = new HashMap<String, String>();
            ABBR_NAME_MAP.put(KEY_ABBR_DYNAMIC_OS, KEY_DYNAMIC_OS);
            ABBR_NAME_MAP.put(KEY_ABBR_DYNAMIC_TRACE, KEY_DYNAMIC_TRACE);
            ABBR_NAME_MAP.put(KEY_ABBR_DYNAMIC_NUM, KEY_DYNAMIC_NUM);
            ABBR_NAME_MAP.put(KEY_ABBR_DYNAMIC_INTERVAL, KEY_DYNAMIC_INTERVAL);
            ABBR_NAME_MAP.put(KEY_ABBR_ADYNAMIC_SWI, KEY_ADYNAMIC_SWI);
            ABBR_NAME_MAP.put(KEY_ABBR_DYNAMIC_CMD, KEY_DYNAMIC_CMD);
            ABBR_NAME_MAP.put(KEY_ABBR_DYNAMIC_CONFIG, KEY_DYNAMIC_CONFIG);
            ABBR_NAME_MAP.put(KEY_ABBR_DYNAMIC_EXPIRE, KEY_DYNAMIC_EXPIRE);
            ABBR_NAME_MAP.put(KEY_ABBR_DEPENDENCY_MODE, KEY_DEPENDENCY_MODE);
            ABBR_NAME_MAP.put(KEY_ABBR_OPERATION_TYPES, KEY_OPERATION_TYPES);
            ABBR_NAME_MAP.put(KEY_ABBR_VM_CODE, KEY_VM_CODE);
            ABBR_NAME_MAP.put(KEY_ABBR_VM_CODE64, KEY_VM_CODE64);
        }
        return ABBR_NAME_MAP;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
