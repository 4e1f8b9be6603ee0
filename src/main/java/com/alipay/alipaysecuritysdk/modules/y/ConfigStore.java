package com.alipay.alipaysecuritysdk.modules.y;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * In-memory groups of key-value settings: GlobalConfig's built-in switch defaults (group "switch"),
 * over which ConfigManager writes the switches that the server sends. A missing key reads "".
 */
public class ConfigStore {
    private static final Map<String, Map<String, String>> GROUPS = new ConcurrentHashMap<>();

    public static void put(String group, String key, String value) {
        GROUPS.computeIfAbsent(group, g -> new ConcurrentHashMap<>()).put(key, value == null ? "" : value);
    }

    public static String get(String group, String key) {
        Map<String, String> values = GROUPS.get(group);
        String value = values == null || key == null ? null : values.get(key);
        return value == null ? "" : value;
    }
}
