package com.alipay.alipaysecuritysdk.modules.y;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * In-memory groups of key-value settings: GlobalConfig's built-in switch defaults (group "switch"),
 * over which ConfigManager writes the switches that the server sends. A missing key reads "".
 */
public class ConfigStore {
    private static final ConcurrentMap<String, Map<String, String>> GROUPS = new ConcurrentHashMap<>();

    /**
     * A null value is stored as "" because ConcurrentHashMap rejects nulls. A null key still
     * throws.
     */
    public static void put(String group, String key, String value) {
        Map<String, String> values = new ConcurrentHashMap<>();
        // putIfAbsent makes racing first writers of a group share one map. The spare map is
        // dropped.
        Map<String, String> prior = GROUPS.putIfAbsent(group, values);
        (prior == null ? values : prior).put(key, value == null ? "" : value);
    }

    public static String get(String group, String key) {
        Map<String, String> values = GROUPS.get(group);
        // A missing group, a missing key and a null key all read "", so a caller can't tell a
        // stored "" from an absent one.
        String value = values == null || key == null ? null : values.get(key);
        return value == null ? "" : value;
    }
}
