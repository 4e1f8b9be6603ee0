/*
 * Implements the device color module on top of EdgeNativeBridge.scpInvokeEvent, choosing each
 * native operation by a fixed integer code. Label and info queries call it synchronously: label
 * failures are reported, info calls report both failure and success, and init reports every call.
 * Label and code updates are gated by bits of edge_device_color_update_switch and run later on
 * TaskExecutor after a delay, calling ColorUpdater and reporting only nonzero error codes. No
 * instance state is kept between calls.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.modules.y.ColorUpdater;
import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.alipaysecuritysdk.modules.y.StringUtils;
import com.alipay.alipaysecuritysdk.modules.y.TaskExecutor;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceColorModule implements IDeviceColorModule {
    private static final int SLEEP_SECTION = 50;

    @Override
    public int initialize(Context context) {
        updateColorCode("pull");
        return 0;
    }

    @Override
    public String getColorLabel(int type) {
        return getColorLabel(type, "", null, null);
    }

    @Override
    public String getColorLabel(int type, String producer) {
        return getColorLabel(type, producer, null, null);
    }

    /**
     * Returns the native label string, or "" on EdgeException; options is not used. The failure
     * report passes data, not producer, as its third argument.
     */
    @Override
    public String getColorLabel(int type, String producer, String data, Map<String, String> options) {
        String result = "";
        try {
            result = (String) EdgeNativeBridge.scpInvokeEvent(-1265978226, type, producer, data);
        } catch (EdgeException e) {
            String error = String.valueOf(e.getErrorCode());
            Map<String, String> extras = new HashMap<>();
            extras.put("error", error);
            EventReporter.report("color_label", "interface", StringUtils.orEmpty(data), extras);
            result = "";
        }
        return result;
    }

    @Override
    public synchronized int initColorInfo(int type) {
        String sign;
        int errCode;
        double startTime = System.currentTimeMillis();
        try {
            sign = (String) EdgeNativeBridge.scpInvokeEvent(402313584, type);
            errCode = 0;
        } catch (EdgeException e) {
            errCode = e.getErrorCode();
            sign = null;
        }
        int ret = -1;
        if (sign != null && sign.length() > 0) {
            ret = 1;
        }
        double cost = System.currentTimeMillis() - startTime;
        Map<String, String> extras = new HashMap<>();
        extras.put("cost", String.valueOf(cost));
        extras.put("error", String.valueOf(errCode));
        extras.put("salt", StringUtils.orEmpty(sign));
        EventReporter.report("color_info", "init", "", extras);
        return ret;
    }

    @Override
    public String getColorInfo(int type, String producer, String data, Map<String, String> options) {
        return getColorInfo("", type, producer, data, options);
    }

    @Override
    public String getColorInfo(String appid, int type, String producer, String data, Map<String, String> options) {
        String traceId = null;
        String modeValue = null;
        String appId = null;
        // The three known keys are removed from the caller's map, so the caller sees the map
        // changed, and only the remaining entries are merged into the reports.
        if (options != null && !options.isEmpty()) {
            traceId = options.get("edge-traceID");
            appId = options.get("appid");
            modeValue = options.get("mode");
            options.remove("edge-traceID");
            options.remove("appid");
            options.remove("mode");
        }
        String result = "";
        double startTime = System.currentTimeMillis();
        int modeInt = 0;
        // Only the exact string "1" selects mode 1.
        if ("1".equals(modeValue)) {
            modeInt = 1;
        }
        try {
            // data is sent as bytes in the platform default charset, and the mode as a boxed
            // Integer.
            result = (String) EdgeNativeBridge.scpInvokeEvent(-385037678, type, appid, producer, data.getBytes(), Integer.valueOf(modeInt));
        } catch (EdgeException e) {
            double cost = System.currentTimeMillis() - startTime;
            int bizLen = 0;
            if (data != null) {
                bizLen = data.length();
            }
            Map<String, String> extras = new HashMap<>();
            extras.put("cost", String.valueOf(cost));
            extras.put("error", String.valueOf(e.getErrorCode()));
            extras.put("bizlen", String.valueOf(bizLen));
            extras.put("retlen", "0");
            extras.put("trace", StringUtils.orEmpty(traceId));
            extras.put("appid", StringUtils.orEmpty(appId));
            extras.put("mode", String.valueOf(modeInt));
            if (!(options == null || options.isEmpty())) {
                extras.putAll(options);
            }
            EventReporter.report("color_info", "invoke", StringUtils.orEmpty(producer), extras);
            // The failure is reported once; the success report below is not reached.
            return "";
        }
        double cost2 = System.currentTimeMillis() - startTime;
        int bizLen2 = 0;
        if (data != null) {
            bizLen2 = data.length();
        }
        int retLen = 0;
        if (result != null) {
            retLen = result.length();
        }
        Map<String, String> extras2 = new HashMap<>();
        extras2.put("cost", String.valueOf(cost2));
        extras2.put("error", "0");
        extras2.put("bizlen", String.valueOf(bizLen2));
        extras2.put("retlen", String.valueOf(retLen));
        extras2.put("trace", StringUtils.orEmpty(traceId));
        extras2.put("appid", StringUtils.orEmpty(appId));
        extras2.put("mode", String.valueOf(modeInt));
        // The known keys were removed earlier, so the merged options cannot overwrite trace, appid
        // or mode.
        if (options != null && !options.isEmpty()) {
            extras2.putAll(options);
        }
        EventReporter.report("color_info", "invoke", StringUtils.orEmpty(producer), extras2);
        return result;
    }

    @Override
    public void updateColorLabel(String scene, String config) {
        System.currentTimeMillis();
        try {
            if (isSwitchClose(1)) {
                return;
            }
            final String riskLabel = new JSONObject(config).optString("color", "");
            if (riskLabel != null && riskLabel.length() != 0) {
                final String updateReason = scene;
                // The static scene waits 20 s and any other scene 1 s; for example, 1 s gives 1000
                // ms, which is 20 sleeps of 50 ms.
                final int delaySeconds = "static".equals(updateReason) ? 20 : 1;
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // wait before updating, in 50 ms slices
                            int time = delaySeconds * 1000;
                            while (time > 0) {
                                Thread.sleep(SLEEP_SECTION);
                                time -= SLEEP_SECTION;
                            }
                            double startTime = System.currentTimeMillis();
                            // Only a nonzero errCode is reported, under color_label with the
                            // update reason as the scene.
                            int errCode = ColorUpdater.updateLabel(riskLabel);
                            double costTime = System.currentTimeMillis() - startTime;
                            if (errCode != 0) {
                                String cost = String.valueOf(costTime);
                                String error = String.valueOf(errCode);
                                Map<String, String> extras = new HashMap<>();
                                extras.put("cost", cost);
                                extras.put("error", error);
                                EventReporter.report("color_label", "update", updateReason, extras);
                            }
                        } catch (Exception e) {
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void updateColorCode(String scene) {
        updateColorCode(scene, null);
    }

    @Override
    public void updateColorCode(final String scene, final String colorConfig) {
        if (!isSwitchClose(2)) {
            // The pull scene waits 20 s and any other scene 1 s.
            final int delaySeconds = "pull".equals(scene) ? 20 : 1;
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // wait before updating, in 50 ms slices
                        int time = delaySeconds * 1000;
                        while (time > 0) {
                            Thread.sleep(SLEEP_SECTION);
                            time -= SLEEP_SECTION;
                        }
                        // A null or empty colorConfig is replaced by the edge_device_color_code
                        // switch, read after the delay rather than when the task was scheduled; if
                        // that is empty too, nothing is updated or reported.
                        String config = colorConfig;
                        if (config == null || config.length() <= 0) {
                            config = GlobalConfig.getGlobalSwitch("edge_device_color_code");
                        }
                        if (!StringUtils.isEmpty(config)) {
                            double startTime = System.currentTimeMillis();
                            int errCode = ColorUpdater.updateCode(config);
                            double costTime = System.currentTimeMillis() - startTime;
                            if (errCode != 0) {
                                String cost = String.valueOf(costTime);
                                String error = String.valueOf(errCode);
                                Map<String, String> extras = new HashMap<>();
                                extras.put("cost", cost);
                                extras.put("error", error);
                                EventReporter.report("color_info", "update", scene, extras);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * True when all bits of i are set in the switch. Example: switch 1 with i 2 gives 1 & 2 = 0,
     * so it is open. A missing or non-numeric switch reads as 0.
     */
    private static boolean isSwitchClose(int i) {
        int switchCode = GlobalConfig.getGlobalSwitchInt("edge_device_color_update_switch", 0);
        return (switchCode & i) == i;
    }

    @Override
    public int finitialize() {
        return 0;
    }
}
