package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;

import com.alipay.alipaysecuritysdk.apdid.legacy.collector.AtomicDataCollector;
import com.alipay.alipaysecuritysdk.modules.core.BuildInfo;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Builds the device data that a token request sends: the collected device facts under their codes
 * and the caller's parameters. The facts are collected once per app until clearCache.
 * buildRequestData gives the signature of the data (MD5 over all but the changing boot time,
 * battery state and force flag), by which a change of the device data is seen.
 */
public class RequestDataBuilder {
    /**
     * Each code's position is the index passed to collectAtomicData, so reordering or removing one
     * changes which fact each code gets. The null holds its place so that the later positions stay
     * the same.
     */
    private static final String[] CODES = {"AA1", "AA2", "AE12", "AE5", "AE8", "AE10", "AE13", "AE14", "AL3",
            "AD33", "AD35", null, "AC5", "AD9", "AD14", "AD15", "AD16", "AD39"};
    private static final String[] CHANGING = {"AD33", "AD35", "forceReport"};
    private static final ConcurrentMap<String, Map<String, String>> FACTS = new ConcurrentHashMap<>();

    public static void clearCache(String appName) {
        FACTS.remove(appName);
    }

    public static Map<String, String> buildDataMap(Context context, String appName, Map<String, String> info) {
        Map<String, String> facts = FACTS.get(appName);
        if (facts == null) {
            Map<String, String> collected = new TreeMap<>();
            for (int index = 0; index < CODES.length; index++) {
                if (CODES[index] != null) {
                    collected.put(CODES[index], AtomicDataCollector.collectAtomicData(context, index));
                }
            }
            collected.put("AE1", BuildInfo.getBrand());
            collected.put("AA3", "APPSecuritySDK-ekyc");
            collected.put("AA4", "P8.0.0.20250107");
            // Racing first callers may both collect; the first map stored is the one everyone
            // uses.
            facts = FACTS.putIfAbsent(appName, collected);
            if (facts == null) {
                facts = collected;
            }
        }
        // A fresh sorted copy, so callers can't change the cache and toString has a stable order
        // for the digest.
        Map<String, String> data = new TreeMap<>(facts);
        if (info != null) {
            for (Map.Entry<String, String> entry : info.entrySet()) {
                // A null parameter value keeps the collected fact. A non-null value replaces the
                // fact under the same code.
                if (entry.getValue() != null) {
                    data.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return data;
    }

    public static String buildRequestData(Context context, String appName, Map<String, String> info) {
        Map<String, String> data = buildDataMap(context, appName, info);
        // These keys never change the signature; for example, adding forceReport gives the same
        // value.
        for (String key : CHANGING) {
            data.remove(key);
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(data.toString().getBytes(StandardCharsets.UTF_8));
            // Zero-padded to 32 hex digits, since BigInteger drops leading zero bytes.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // Without MD5, the map text itself serves as the signature.
            return data.toString();
        }
    }
}
