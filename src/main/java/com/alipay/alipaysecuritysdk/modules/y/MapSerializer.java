package com.alipay.alipaysecuritysdk.modules.y;

import com.alibaba.fastjson.JSON;

import java.util.Map;
import java.util.TreeMap;

/**
 * Map helpers: a null-safe read, and the JSON text (keys sorted) that is handed to the native
 * preColorInfo.
 */
public class MapSerializer {
    public static String get(Map<String, String> map, String key) {
        return map == null ? null : map.get(key);
    }

    public static String serialize(Map<String, String> map) {
        // The sorted copy gives the same text for equal maps whatever their order. Null or empty
        // gives "", and a null key throws.
        return map == null || map.isEmpty() ? "" : JSON.toJSONString(new TreeMap<>(map));
    }
}
