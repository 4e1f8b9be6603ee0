/*
 * Reports three kinds of SI monitor events, init, verify and apkPath, each as a string map sent
 * under UC_SI_MONITOR with the tag "si". Any Throwable raised while building or sending the map is
 * swallowed, so callers are never interrupted by reporting.
 */
package com.alipay.apmobilesecuritysdk.tool.si.legacy;

import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.alipaysecuritysdk.modules.y.MonitorKey;

import java.util.HashMap;
import java.util.Map;

public class SIUtils {
    private static final String TAG = "SIUtils";

    /**
     * endTime is reported under total_time and startTime under image_time, each unchanged.
     */
    public static void onSIInit(int ret, long endTime, long startTime) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("action", "init");
            map.put("ret", String.valueOf(ret));
            map.put("total_time", String.valueOf(endTime));
            map.put("image_time", String.valueOf(startTime));
            EventReporter.reportMonitor(MonitorKey.UC_SI_MONITOR, map, "si");
        } catch (Throwable th) {
        }
    }

    /**
     * result, func and uid are sent under the keys type, cname and iname.
     */
    public static void onSIVerifyResult(String result, String func, String uid) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("action", "verify");
            map.put("type", result);
            map.put("cname", func);
            map.put("iname", uid);
            EventReporter.reportMonitor(MonitorKey.UC_SI_MONITOR, map, "si");
        } catch (Throwable th) {
        }
    }

    /**
     * Sends the given path unchanged, including null.
     */
    public static void onSIVerifyPathResult(String path) {
        try {
            Map<String, String> map = new HashMap<>();
            map.put("action", "apkPath");
            map.put("path", path);
            EventReporter.reportMonitor(MonitorKey.UC_SI_MONITOR, map, "si");
        } catch (Throwable th) {
        }
    }
}
