/*
 * Static getters gather the device facts one at a time with no caching. The Wi-Fi, SIM and memory
 * getters take the context kept in UserIdStore, while the battery and settings getters need a
 * caller's context. Only the Wi-Fi and SIM reads catch exceptions; the storage, battery and
 * settings reads let them through.
 */
package com.alipay.alipaysecuritysdk.modules.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;

/**
 * Facts of the device: Wi-Fi, SIM, memory and storage sizes, battery, and system settings. The
 * getters without a context use the SDK's context; what the app may not read gives "".
 */
public class DeviceInfo {
    private static final DeviceInfo INSTANCE = new DeviceInfo();

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public static long getTimestamp() {
        return System.currentTimeMillis();
    }

    public static long getSystemBootTimeLength() {
        // Milliseconds since boot, counting deep sleep.
        return SystemClock.elapsedRealtime();
    }

    public static String getWifiBssid() {
        // Null before init; the call on it below then throws and the catch gives "".
        Context context = UserIdStore.getInstance().context;
        try {
            WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifi.getConnectionInfo();
            return info == null || info.getBSSID() == null ? "" : info.getBSSID();
        } catch (Exception e) {
            return "";
        }
    }

    @SuppressWarnings("deprecation")
    public static String getIccid() {
        Context context = UserIdStore.getInstance().context;
        try {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Throws SecurityException without phone-state permission, which the catch turns into
            // "".
            String iccid = telephony.getSimSerialNumber();
            return iccid == null ? "" : iccid;
        } catch (Exception e) {
            return "";
        }
    }

    public static long getRamSize() {
        Context context = UserIdStore.getInstance().context;
        // Before init the size is 0 rather than an exception.
        if (context == null) {
            return 0;
        }
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        // Total RAM in bytes, not what is free.
        return memoryInfo.totalMem;
    }

    public static long getRomSize() {
        // Total bytes of the data partition, used or free.
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    public static long getSdCardSize() {
        return new StatFs(Environment.getExternalStorageDirectory().getPath()).getTotalBytes();
    }

    /** The BatteryManager.BATTERY_STATUS_* code of the last battery broadcast, or "". */
    public static String getBatteryStatus(Context context) {
        // A null receiver returns the sticky battery intent without registering anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? "" : String.valueOf(battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1));
    }

    /** The charge in percent of the last battery broadcast, or "". */
    public static String getBatteryLevel(Context context) {
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // A missing intent or scale gives 0, which the next line turns into "" instead of dividing
        // by zero.
        int scale = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        // Integer percent, truncated: level 45 of scale 100 gives "45", and level 1 of scale 3
        // gives 100 / 3 = "33".
        return scale <= 0 ? "" : String.valueOf(battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale);
    }

    public static String getAirplaneMode(Context context) {
        // "1" when on, "0" when off or when the setting is absent.
        return String.valueOf(Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0));
    }

    public static int getZenMode(Context context) {
        // The raw zen_mode setting as an int, 0 when unset; unlike airplane mode it is not a
        // string.
        return Settings.Global.getInt(context.getContentResolver(), "zen_mode", 0);
    }
}
