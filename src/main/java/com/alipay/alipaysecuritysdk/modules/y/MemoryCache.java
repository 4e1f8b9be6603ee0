package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * The in-memory token state of each app: tid, utdid, token, apdid, last time, the signature of the
 * last sent device data and the ApdidModel built from them. reset drops only the built model, so
 * that getModel builds it again from the current values; clearCache drops everything.
 */
public class MemoryCache {
    private static final ConcurrentMap<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private static class Entry {
        volatile String tid;
        volatile String utdid;
        volatile String token;
        volatile String apdid;
        volatile String lastTime;
        volatile String dataSignature;
        volatile ApdidModel model;
    }

    /**
     * Every getter creates the app's entry, so a read after clearCache gives null instead of
     * failing.
     */
    private static Entry entry(String appName) {
        Entry entry = ENTRIES.get(appName);
        if (entry == null) {
            Entry created = new Entry();
            // putIfAbsent keeps one entry per app when threads race. The losing thread's new entry
            // is dropped.
            entry = ENTRIES.putIfAbsent(appName, created);
            return entry == null ? created : entry;
        }
        return entry;
    }

    public static void reset(String appName) {
        // The values stay, and getModel then builds a model from them.
        entry(appName).model = null;
    }

    public static void clearCache(String appName) {
        ENTRIES.remove(appName);
    }

    public static String getDataSignature(String appName) {
        return entry(appName).dataSignature;
    }

    public static void setDataMap(String appName, String dataSignature) {
        entry(appName).dataSignature = dataSignature;
    }

    public static String getTid(String appName) {
        return entry(appName).tid;
    }

    public static void setTid(String appName, String tid) {
        entry(appName).tid = tid;
    }

    public static String getUtdid(String appName) {
        return entry(appName).utdid;
    }

    public static void setUtdid(String appName, String utdid) {
        entry(appName).utdid = utdid;
    }

    public static String getToken(String appName) {
        return entry(appName).token;
    }

    public static void setToken(String appName, String token) {
        entry(appName).token = token;
    }

    public static String getApdid(String appName) {
        return entry(appName).apdid;
    }

    public static void setApdid(String appName, String apdid) {
        entry(appName).apdid = apdid;
    }

    public static void setLastTime(String appName, String lastTime) {
        entry(appName).lastTime = lastTime;
    }

    /**
     * True while the last successful send is younger than the server's check interval.
     */
    public static boolean isUpToDate(Context context, String appName) {
        long age = System.currentTimeMillis() - SettingsStore.getLastUpdate(context, appName);
        // A negative age, such as after the clock is set back, counts as stale. For example, last
        // update 1000, now 1500 and interval 600 give an age of 500, which is up to date.
        return age >= 0 && age < SettingsStore.getTimeInterval(context, appName);
    }

    /**
     * The built model is cached, so setApdid or setLastTime after this are not seen until reset.
     */
    public static ApdidModel getModel(String appName) {
        Entry entry = entry(appName);
        if (entry.model == null) {
            ApdidModel model = new ApdidModel();
            model.apdid = entry.apdid;
            model.lastTime = entry.lastTime;
            entry.model = model;
        }
        return entry.model;
    }

    /** Takes a stored model as the app's current apdid and last time. */
    public static void setModel(String appName, ApdidModel model) {
        // A null model throws. The model object itself becomes the cache, so later changes to it
        // show through getModel.
        Entry entry = entry(appName);
        entry.model = model;
        entry.apdid = model.apdid;
        entry.lastTime = model.lastTime;
    }
}
