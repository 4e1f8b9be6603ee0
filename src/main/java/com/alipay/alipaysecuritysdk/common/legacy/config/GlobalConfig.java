/*
 * Holds SDK-wide settings in two stores: a map of Configuration objects keyed by app name, and
 * default switch strings seeded into the "switch" group of ConfigStore when the class loads. Every
 * switch reader asks the ConfigService obtained from ServiceManager first, and falls back to the
 * seeded ConfigStore value when the service is absent or returns an empty string. Typed readers
 * then turn that string into an int, a boolean, a JSON object or one field of a JSON object. The
 * static block builds the map before seeding, and every map accessor calls initConfigurationMap
 * again so the map exists before it is read or written.
 */
package com.alipay.alipaysecuritysdk.common.legacy.config;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.alipaysecuritysdk.api.legacy.service.ConfigService;
import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;
import com.alipay.alipaysecuritysdk.modules.y.ConfigStore;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.StringUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GlobalConfig
{

    /**
     * Seeds fallback values only; a non-empty value from ConfigService for the same key always
     * takes precedence over these.
     */
    static
    {
        // Runs before the field declaration below in textual order, which is why that field must
        // keep no initializer, or it would reset the map built here.
        initConfigurationMap();
        ConfigStore.put("switch","secStoreDegradeSwitch","1");
        ConfigStore.put("switch","secStoreRecallSwitch","0");
        ConfigStore.put("switch","secStoreLocalInfoSwitch","1");
        ConfigStore.put("switch","TDynamicDetectSwitch","0");
        ConfigStore.put("switch","scp_framework_options_switch","{\"main\":0}");
        ConfigStore.put("switch","edge_scp_framework_init","0");
        ConfigStore.put("switch","edge_scp_framework_multi_worker","1");
        ConfigStore.put("switch","edge_scp_framework_timer","1");
        ConfigStore.put("switch","mm_fatal_switch","0");
        ConfigStore.put("switch","mm_fatal_inline_hook_switch","0");
        ConfigStore.put("switch","edge_device_color_update_switch","0");
        ConfigStore.put("switch","edge_device_color_code","");
        ConfigStore.put("switch","edge_detect_use_dvm","1");
        ConfigStore.put("switch","edge_device_color_native","0");
        ConfigStore.put("switch","edge_device_color_degrade","0");
        ConfigStore.put("switch","sync_config_switch","1");
        ConfigStore.put("switch","repack_switch","1");
        ConfigStore.put("switch","rpc_config_timeout","3600000");
        ConfigStore.put("switch","device_info_collect_config","{\"m_ft\":[]}");
        ConfigStore.put("switch","edge_device_info_cache_threshold","600000");
        ConfigStore.put("switch","edge_resource_manager_switch","{\"main\":1000,\"pull\":{\"edgex\":[\"behavior\",\"strategy\",\"material\",\"event\"]}}");
        ConfigStore.put("switch","edge_resource_manager_gray_switch","");
        ConfigStore.put("switch","edge_event_detect_switch","{}");
        ConfigStore.put("switch","edge_event_detect_control_switch","{}");
        ConfigStore.put("switch","edge_event_detect_full_monitor_config","{\"17\":\"100\", \"18\":\"100\"}");
        ConfigStore.put("switch","edge_tads_upload_tscenterdata","1");
        ConfigStore.put("switch","edge_tads_log_config","{\"hit\":100, \"nohit\":1}");
        ConfigStore.put("switch","edge_vlc_multi_key_switch","1");
        ConfigStore.put("switch","edge_vlc_op_distinct_call","1");
        ConfigStore.put("switch","edge_auto_lua_switch","1");
        ConfigStore.put("switch","edge_lua_uplog","1");
        ConfigStore.put("switch","edge_lua_collect_atomic_data","0");
        ConfigStore.put("switch","edge_lua_native_switch","1");
        ConfigStore.put("switch","edge_screen_capture_config","1");
        ConfigStore.put("switch","edge_call_forward_switch_on","1");
        ConfigStore.put("switch","scp_async_init_switch","{\"uss\":1,\"bsd\":{\"async\":5000,\"uss\":1}}");
        ConfigStore.put("switch","edge_buleshield_si_pkg_hash","1");
        ConfigStore.put("switch","edge_buleshield_si_pkg_name","1");
        ConfigStore.put("switch","edge_buleshield_sign_switch","0");
        ConfigStore.put("switch","edge_buleshield_sign_degrade","0");
        ConfigStore.put("switch","apdid_do_first_swich","1");
        ConfigStore.put("switch","edge_tiny_cloud_interceptor_disable","0");
        ConfigStore.put("switch","edge_tiny_cloud_function_disable","0");
        ConfigStore.put("switch","edge_djy_dynamic_detecting_controller_switch","{\"open\":\"1\",\"defaultExpire\":\"60\",\"concurrencyNum\":\"3\"}");
        ConfigStore.put("switch","mraas_apsec_main_apdid_switch","7");
        ConfigStore.put("switch","mraas_apsec_main_color_switch","1");
        ConfigStore.put("switch","mraas_apsec_main_sign_switch","7");
        ConfigStore.put("switch","mraas_apsec_main_flow_switch","7");
    }

    /**
     * Creates the map only when it is null, so repeated calls keep entries added by
     * setConfiguration; the anonymous HashMap subclass pre-registers the "public" entry.
     */
    private static final void initConfigurationMap(){if(configurationMap == null)configurationMap = new HashMap<String, Configuration>(){{put("public",Configuration.getConfiguration(Locale.China,0));}
    };}
    /**
     * Keyed by app name, where "public" stands in for an empty name; the map has no initializer on
     * purpose (see the static block).
     */
    private static Map<String, Configuration> configurationMap;

    /**
     * Maps an empty app name to "public", so passing an empty name replaces the default entry
     * rather than adding a new one.
     */
    public static void setConfiguration(String appName, Configuration configuration)
    {
        initConfigurationMap();
        if(StringUtils.isEmpty(appName))
            appName = "public";
        configurationMap.put(appName, configuration);
    }

    /**
     * Returns null, after logging, when no entry exists for the name, so callers must check the
     * result.
     */
    public static Configuration getConfiguration(String appName)
    {
        initConfigurationMap();
        Configuration configuration;
        if(StringUtils.isEmpty(appName))
            appName = "public";
        configuration = configurationMap.get(appName);
        if(configuration == null)
            Logger.error("SEC_SDK-apdid", appName + ", configuration is null");
        return configuration;
    }

    /**
     * Looks up the same entry as getConfiguration. A missing entry only logs.
     */
    public static void showConfiguration(String appName)
    {
        initConfigurationMap();
        Configuration configuration;
        if(StringUtils.isEmpty(appName))
            appName = "public";
        configuration = configurationMap.get(appName);
        if(configuration == null)
        {
            Logger.error("SEC_SDK-apdid", appName + ", configuration is null");
            return;
        }
    }

    /**
     * Returns "" for an empty key without touching ConfigService or ConfigStore. Example: with no
     * config service registered, key "repack_switch" falls through to the seeded default "1".
     */
    public static String getGlobalSwitch(String key)
    {
        System.currentTimeMillis();
        String value = "";
        // This reader asks ServiceManager for the config service under "public", while the other
        // readers below pass an empty name.
        ConfigService configService = (ConfigService)ServiceManager.getService("public", ServiceManager.TYPE_SERVICE_CONFIG);
        if(StringUtils.isNotEmpty(key))
        {
            if(configService != null)
                value = configService.getConfig(key);
            if(StringUtils.isEmpty(value))
                value = ConfigStore.get("switch",key);
        }
        System.currentTimeMillis();
        return value;
    }

    /**
     * Same two-step lookup as getGlobalSwitch, using the service registered under the empty name;
     * getGlobalSwitchBoolean reads through this method.
     */
    private static String getConfigValue(String key)
    {
        String value = "";
        ConfigService configService = (ConfigService)ServiceManager.getService("", ServiceManager.TYPE_SERVICE_CONFIG);
        if(StringUtils.isNotEmpty(key))
        {
            if(configService != null)
                value = configService.getConfig(key);
            if(StringUtils.isEmpty(value))
                value = ConfigStore.get("switch",key);
        }
        return value;
    }

    /**
     * An empty key returns the default without any lookup; otherwise the looked-up string,
     * possibly empty, goes to StringUtils.toInt together with the default.
     */
    public static int getGlobalSwitchInt(String key, int defaultValue)
    {
        if(StringUtils.isEmpty(key))
            return defaultValue;
        String value = "";
        ConfigService configService = (ConfigService)ServiceManager.getService("", ServiceManager.TYPE_SERVICE_CONFIG);
        if(StringUtils.isNotEmpty(key))
        {
            if(configService != null)
                value = configService.getConfig(key);
            if(StringUtils.isEmpty(value))
                value = ConfigStore.get("switch",key);
        }
        Log.d("CRL","111111111111 key+"+key+"+ value"+value);
        // Example: with no service, "rpc_config_timeout" yields the seeded string "3600000", which
        // converts to the int 3600000.
        return StringUtils.toInt(value, defaultValue);
    }

    /**
     * The second argument is default JSON text. It is parsed when the key is empty or when the
     * looked-up value is empty or fails to parse.
     */
    public static JSONObject getGlobalSwitchJson(String key, String defaultJson)
    {
        // Skips the lookup entirely, so an empty key behaves like a key whose value is missing.
        if(StringUtils.isEmpty(key))
            return JSON.parseObject(defaultJson);
        String value = "";
        ConfigService configService = (ConfigService)ServiceManager.getService("", ServiceManager.TYPE_SERVICE_CONFIG);
        if(StringUtils.isNotEmpty(key))
        {
            if(configService != null)
                value = configService.getConfig(key);
            if(StringUtils.isEmpty(value))
                value = ConfigStore.get("switch",key);
        }
        // An empty looked-up value, which parses to null, and an exception both switch to the
        // default text.
        try
        {
            JSONObject jsonobject = JSON.parseObject(value);
            return jsonobject != null ? jsonobject : JSON.parseObject(defaultJson);
        }
        catch(Exception exception)
        {
            return JSON.parseObject(defaultJson);
        }
    }

    /**
     * Reads field from the JSON stored under key. The runtime type of the default decides the
     * accessor.
     */
    public static <T> T getGlobalSwitch(String key, String field, T defaultValue)
    {
        String value = "";
        ConfigService configService = (ConfigService)ServiceManager.getService("", ServiceManager.TYPE_SERVICE_CONFIG);
        if(StringUtils.isNotEmpty(key))
        {
            if(configService != null)
                value = configService.getConfig(key);
            if(StringUtils.isEmpty(value))
                value = ConfigStore.get("switch",key);
        }
        if(StringUtils.isEmpty(value))
            value = ConfigStore.get("switch",key);
        try
        {
            JSONObject jsonobject = JSON.parseObject(value);
            if(jsonobject != null)
            {
                // A parsed object without the field returns the default, even when other fields
                // are present.
                if(!jsonobject.containsKey(field))
                    return defaultValue;
                // The accessor is picked by the runtime class of defaultValue, checked in this
                // order; a default of any other type, such as a String or null, falls through and
                // returns the default even when the field exists.
                if(defaultValue instanceof Boolean)
                    return (T)jsonobject.getBoolean(field);
                if(defaultValue instanceof Integer)
                    return (T)jsonobject.getInteger(field);
                if(defaultValue instanceof Double)
                    return (T)jsonobject.getDouble(field);
                // The field is read as text and re-parsed as an array, so every element comes back
                // as a String whatever its JSON type.
                if(defaultValue instanceof List)
                    return (T)JSONObject.parseArray(jsonobject.getString(field), String.class);
                if(defaultValue instanceof JSONObject)
                    return (T)jsonobject.getJSONObject(field);
            }
        }
        catch(Exception exception) { }
        // Reached when the value is empty or is not a JSON object, when parsing or a conversion
        // throws (the exception is swallowed above), or when no type branch matched.
        return defaultValue;
    }

    /**
     * "1" and "true" yield true, "0" and "false" yield false; any other value returns the default.
     */
    public static boolean getGlobalSwitchBoolean(String key, boolean defaultValue)
    {
        if(StringUtils.isEmpty(key))
            return defaultValue;
        // Uses the service registered under the empty name, like the int and JSON readers.
        String value = getConfigValue(key);
        // Matching is exact and case-sensitive, so "TRUE" or " 1" returns the default. Example:
        // seeded "edge_auto_lua_switch" = "1" returns true; seeded "mm_fatal_switch" = "0" returns
        // false.
        if("0".equals(value) || "false".equals(value))
            return false;
        if(!"1".equals(value) && !"true".equals(value))
            return defaultValue;
        else
            return true;
    }
}
