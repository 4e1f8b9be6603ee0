/*
 * Keeps each app's values in one private preferences file, under keys made of the app name, an
 * underscore and the value's name, so that each app's values sit apart; for the webRtcUrl of app A
 * the key is "A_webRtcUrl". Most values are text and go through get and set. The last-update time
 * and the bug-track flags are stored as long and boolean under their own keys.
 */
package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;

import java.util.Map;

/**
 * The per-app settings that the token server sends back (dynamic key, check interval, WebRTC URL,
 * degrade flag, result data), the gateway they came from and the check times, in SharedPreferences.
 */
public class SettingsStore {
    private static final String PREFS = "apdid_settings";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Gives "" for a missing key, so an unset value and one saved as empty read the same.
     */
    private static String get(Context context, String appName, String name) {
        return prefs(context).getString(appName + "_" + name, "");
    }

    /**
     * Null is stored as "", which matches get's default. Because apply updates the in-memory copy
     * at once, a read right after it in the same process sees the new value.
     */
    private static void set(Context context, String appName, String name, String value) {
        prefs(context).edit().putString(appName + "_" + name, value == null ? "" : value).apply();
    }

    public static String getWebRtcUrl(Context context, String appName) {
        return get(context, appName, "webRtcUrl");
    }

    public static void setWebRtcUrl(Context context, String appName, String url) {
        set(context, appName, "webRtcUrl", url);
    }

    public static String getDynamicKey(Context context, String appName) {
        return get(context, appName, "dynamicKey");
    }

    public static void setDynamicKey(Context context, String appName, String key) {
        set(context, appName, "dynamicKey", key);
    }

    public static String getGateway(Context context, String appName) {
        return get(context, appName, "gateway");
    }

    public static void setGateway(Context context, String appName, String gateway) {
        set(context, appName, "gateway", gateway);
    }

    public static void setLastCheckTime(Context context, String appName, String time) {
        set(context, appName, "lastCheckTime", time);
    }

    /** The interval, in ms, within which sent device data counts as up to date. */
    public static void setTimeInterval(Context context, String appName, String interval) {
        set(context, appName, "timeInterval", interval);
    }

    /**
     * Parses the stored text with toInt, default 0, and widens it to long. An unset value, a
     * non-numeric one or one beyond int range gives 0; " 3000 " gives 3000 after the trim.
     */
    public static long getTimeInterval(Context context, String appName) {
        return StringUtils.toInt(get(context, appName, "timeInterval"), 0);
    }

    public static void setApseDegrade(Context context, String appName, String degrade) {
        set(context, appName, "apseDegrade", degrade);
    }

    /**
     * Stored as a long under appName_lastUpdate, a key separate from the text values;
     * getLastUpdate gives 0 when nothing was ever set.
     */
    public static void setLastUpdate(Context context, String appName, long time) {
        prefs(context).edit().putLong(appName + "_lastUpdate", time).apply();
    }

    public static long getLastUpdate(Context context, String appName) {
        return prefs(context).getLong(appName + "_lastUpdate", 0L);
    }

    /**
     * The map is stored as fastjson JSON text, and a null map is stored as "".
     */
    public static void setResultData(Context context, String appName, Map<String, String> data) {
        set(context, appName, "resultData", data == null ? "" : JSON.toJSONString(data));
    }

    /** Also kept for the whole install: the last bug-track switch, read by getConfigFlag. */
    public static void setBugTrackSwitch(Context context, String appName, boolean on) {
        // Both flags are written in one edit, so the per-app flag and the install-wide flag are
        // applied together.
        prefs(context).edit().putBoolean(appName + "_bugTrack", on).putBoolean("bugTrack", on).apply();
    }

    /**
     * Gives false until some app saves a switch; after that, the app that saved last decides the
     * value for all.
     */
    public static boolean getConfigFlag(Context context) {
        return prefs(context).getBoolean("bugTrack", false);
    }
}
