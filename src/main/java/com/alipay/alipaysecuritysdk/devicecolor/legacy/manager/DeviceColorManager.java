/*
 * Produces and updates the device color label as the process-wide DeviceColorProvider. Reading a
 * label goes through an IDeviceColorModule when one is held, otherwise through the native bridge,
 * and a TrustedException is reported with the device info before being rethrown as an
 * APSecException. Updating is delegated to the module too, or falls back to a degraded path. That
 * path takes the color from a JSON value and hands it to ColorUpdater on a background task after a
 * delay that depends on the scene. Global switches can turn off reading, and the degraded update,
 * entirely.
 */
package com.alipay.alipaysecuritysdk.devicecolor.legacy.manager;

import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.devicecolor.legacy.bridge.DeviceColorNativeBridge;
import com.alipay.alipaysecuritysdk.modules.core.TraceHelper;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.alipaysecuritysdk.modules.core.DeviceColorProvider;
import com.alipay.alipaysecuritysdk.modules.y.StringUtils;
import com.alipay.alipaysecuritysdk.modules.y.TaskExecutor;
import com.alipay.alipaysecuritysdk.modules.y.ColorUpdater;
import com.alipay.alipaysecuritysdk.modules.core.ApdidTaskRunner;
import com.alipay.blueshield.legacy.IDeviceColorModule;
import com.alipay.blueshield.legacy.TrustedException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceColorManager implements DeviceColorProvider {
    private static final int SLEEP_SECTION = 50;
    private static final String COLOR_KEY = "color";
    private static IDeviceColorModule deviceColorModule;
    /**
     * Volatile so the unlocked null check in getInstance sees a fully built instance.
     */
    private volatile static DeviceColorManager mInstance = null;

    private DeviceColorManager() {
    }

    public static DeviceColorManager getInstance() {
        if (mInstance == null) {
            synchronized (DeviceColorManager.class) {
                if (mInstance == null) {
                    mInstance = new DeviceColorManager();
                    // mInstance is already set at this point, so the nested getInstance returns it
                    // at once; the class lock is reentrant, so this does not block.
                    UserIdStore.getInstance().deviceColorProvider = DeviceColorManager.getInstance();
                    UserIdStore.getInstance();
                    if (deviceColorModule == null) {
                        ApdidTaskRunner.getInstance().run();
                    }
                }
            }
        }
        return mInstance;
    }

    @Override
    public String getColorLabel(int revision, String sign, Map<String, String> deviceInfoMap) throws APSecException {
        // Bit 0 of the main color switch (default 1) must be set; for example, a value of 2 has
        // bit 0 clear and yields an empty label without touching the module or native code.
        if ((GlobalConfig.getGlobalSwitchInt("mraas_apsec_main_color_switch", 1) & 1) != 1) {

            return "";
        }
        try {
            TraceHelper.getInstance();

            TraceHelper.begin("d785d8");

            String colorLabel = null;

            // Both paths pass null as the style; only the module path receives deviceInfoMap.
            if (deviceColorModule != null) {

                colorLabel = deviceColorModule.getColorLabel(revision, null, sign, deviceInfoMap);
            } else {

                colorLabel = DeviceColorNativeBridge.getColorLabel(revision, null, sign);
            }
            TraceHelper.getInstance();

            TraceHelper.end("d785d8");
            return colorLabel;
        } catch (TrustedException e) {
            // Only TrustedException is caught; any other exception, including an APSecException
            // from the native call, reaches the caller without a report.
            String errorCode = String.valueOf(e.getErrorCode());
            Map<String, String> extras = new HashMap();
            extras.put("error", errorCode);
            // Device info entries are merged after "error", so a device info key named "error"
            // overwrites the error code in the report.
            if ((deviceInfoMap != null) && (!deviceInfoMap.isEmpty())) {
                extras.putAll(deviceInfoMap);
            }
            EventReporter.report("color_label", "interface", StringUtils.normalize(sign), extras);
            // Keeps the module's error code and message, so callers see the same code that was
            // reported.
            throw new APSecException(e.getErrorCode(), e.getErrorMessage());
        }
    }

    @Override
    public void updateColorLabel(String scene, String value) {
        if (deviceColorModule != null) {
            deviceColorModule.updateColorLabel(scene, value);
        } else {
            updateColorLabelDegradation(scene, value);
        }
    }

    /**
     * Returns before logging when the switch is closed or no color is found; a malformed JSON
     * value is printed and then still logged.
     */
    private void updateColorLabelDegradation(String scene, String value) {
        long startTime = System.currentTimeMillis();
        try {
            if (isSwitchClose(1)) {
                return;
            }

            JSONObject jsonObject = new JSONObject(value);
            String color = jsonObject.optString(COLOR_KEY, "");
            // optString with an empty default means a missing "color" key ends up here as well.
            if ((color == null) || (color.length() == 0)) {
                return;
            }
            // The delay is in seconds; for "static" it is 20, so the loop below sleeps 20000 ms in
            // 400 steps of 50 ms, while any other scene, null included, waits 1000 ms.
            int timeout = "static".equals(scene) ? 20 : 1;
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    try {
                        // wait the delay in 50 ms steps before updating
                        int sleepTime = timeout * 1000;
                        // An interrupt during a sleep throws InterruptedException, which the catch
                        // below swallows, so the update is skipped without a report.
                        while (sleepTime > 0) {
                            Thread.sleep(SLEEP_SECTION);
                            sleepTime -= SLEEP_SECTION;
                        }

                        double updateStartTime = System.currentTimeMillis();
                        int errCode = ColorUpdater.updateLabel(color);
                        double updateEndTime = System.currentTimeMillis();
                        // Only a non-zero result is reported, with the elapsed milliseconds of the
                        // update call as cost.
                        if (errCode != 0) {
                            String cost = String.valueOf(updateEndTime - updateStartTime);
                            String error = String.valueOf(errCode);
                            Map<String, String> extras = new HashMap();
                            extras.put("cost", cost);
                            extras.put("error", error);
                            EventReporter.report("color_label", "update", scene, extras);
                        }
                    } catch (Exception localException) {
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.log("SEC_SDK-apdid", "device color process end " + startTime);
    }

    /**
     * True when every bit of switchIndex is set in the switch; "3" & 1 == 1, so that value closes
     * it. A missing or non-numeric value reads as 0, all open.
     */
    private boolean isSwitchClose(int switchIndex) {
        if ((GlobalConfig.getGlobalSwitchInt("edge_device_color_update_switch", 0) & switchIndex) == switchIndex) {
            return true;
        }
        return false;
    }
}
