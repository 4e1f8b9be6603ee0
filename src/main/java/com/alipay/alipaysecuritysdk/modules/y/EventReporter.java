/*
 * Formats events as pipe-joined lines and writes them through Logger under one tag, at info level
 * for events and monitors and at error level for errors; nothing is sent or buffered.
 */
package com.alipay.alipaysecuritysdk.modules.y;

import java.util.Map;

/**
 * The SDK's event and monitor sink: each event is written as one line to the log under
 * {@link #TAG}, "biz|action|code|extras".
 */
public class EventReporter {
    public static final String TAG = "SEC_SDK-event";

    public static void report(String code) {
        Logger.info(TAG, code);
    }

    public static void report(String biz, String code) {
        Logger.info(TAG, biz + "|" + code);
    }

    public static void report(String pkg, String apdidToken, String umidToken) {
        Logger.info(TAG, pkg + "|" + apdidToken + "|" + umidToken);
    }

    public static void report(String biz, String action, String code, Map<String, String> extras) {
        // The extras map appears through its toString, e.g. "pay|open|0|{k=v}", and a null map as
        // "null".
        Logger.info(TAG, biz + "|" + action + "|" + code + "|" + extras);
    }

    public static void reportModuleEvent(String module, String action, String code, Map<String, String> extras) {
        report(module, action, code, extras);
    }

    public static void reportMonitor(String key, Map<String, String> extras, String biz) {
        // The arguments are reordered here, so a monitor line reads "key|biz|monitor|extras".
        report(key, biz, "monitor", extras);
    }

    public static void reportError(String code, String api, String msg) {
        Logger.error(TAG, "error|" + api + "|" + code + "|" + msg);
    }
}
