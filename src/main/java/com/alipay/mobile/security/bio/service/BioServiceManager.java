/*
 * Keeps, per manager, one instance of each framework service, stored under a name string, plus the
 * meta-info objects declared in the app manifest. The constructor makes five built-in services
 * through putBioService, which gives each onCreate(this) before storing it, then scans the
 * manifest. createInstance replaces the current manager. getLocalService uses the current manager
 * when there is one, else a shared manager built on first need. getBioService looks a service up
 * by its class name and casts it.
 */
package com.alipay.mobile.security.bio.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.alipay.mobile.security.bio.service.local.monitorlog.MonitorLogService;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.ap.drabelio.hot.reload.ViewLoadService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The bio framework's service registry for one session: services by class name, each made once
 * and given the manager in onCreate, and the screens that the app's meta-infos register (manifest
 * meta-data named by a BioMetaInfo class, with the value "BioMetaInfo"). The host creates the
 * current instance; local services work without one.
 */
public class BioServiceManager {
    private static final String META_INFO = "BioMetaInfo";
    private static volatile BioServiceManager sCurrent;
    private static volatile BioServiceManager sLocal;

    private final Context mContext;
    private final Map<String, Object> mServices = new ConcurrentHashMap<>();
    private final List<BioMetaInfo> mMetaInfos = new ArrayList<>();

    private BioServiceManager(Context context) {
        // Falls back to the given context when it has no application context.
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        // Services are made in this order; a service whose onCreate asks the manager for one later
        // in the list gets null, because that one is not stored yet.
        for (Class<?> service : new Class<?>[]{BioAppManager.class, BioUploadService.class, ZimRecordService.class,
                MonitorLogService.class, ViewLoadService.class}) {
            putBioService(service.getName(), service);
        }
        loadMetaInfos();
    }

    /**
     * Shares the class lock with getLocalService. Each call builds a fresh manager with new
     * service instances, and callers holding the old one keep it.
     */
    public static synchronized BioServiceManager createInstance(Context context) {
        sCurrent = new BioServiceManager(context);
        return sCurrent;
    }

    public static BioServiceManager getCurrentInstance() {
        return sCurrent;
    }

    /** A service of the current session, or one made for the context when there is no session. */
    public static <T> T getLocalService(Context context, Class<T> service) {
        // The volatile field is read once, so the null check and the lookup use the same manager.
        BioServiceManager manager = sCurrent;
        if (manager == null) {
            synchronized (BioServiceManager.class) {
                // Built once under the class lock; later calls without a current manager reuse it.
                if (sLocal == null) {
                    sLocal = new BioServiceManager(context);
                }
                manager = sLocal;
            }
        }
        return manager.getBioService(service);
    }

    public Context getBioApplicationContext() {
        return mContext;
    }

    public <T> T getBioService(Class<T> service) {
        // Null when nothing is stored under the class's name; a ClassCastException when something
        // of another type was stored under that name.
        return service.cast(mServices.get(service.getName()));
    }

    /**
     * The class needs a no-argument constructor, and an entry already under the same name is
     * replaced. On a reflective failure the error is logged and nothing is stored, so lookups
     * return null.
     */
    public void putBioService(String name, Class<?> service) {
        try {
            Object instance = service.getDeclaredConstructor().newInstance();
            if (instance instanceof BioService) {
                ((BioService) instance).onCreate(this);
            }
            mServices.put(name, instance);
        } catch (ReflectiveOperationException e) {
            BioLog.e(e);
        }
    }

    public List<BioMetaInfo> getMetaInfos() {
        return mMetaInfos;
    }

    private void loadMetaInfos() {
        try {
            ApplicationInfo info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return;
            }
            for (String key : metaData.keySet()) {
                // getString gives null for a value that is not a string, so only string entries
                // equal to "BioMetaInfo" count, and their keys are the class names.
                if (META_INFO.equals(metaData.getString(key))) {
                    // A key that is not a loadable BioMetaInfo throws into the catch below, which
                    // ends the scan: entries already added stay, and later ones are skipped.
                    mMetaInfos.add((BioMetaInfo) Class.forName(key).getDeclaredConstructor().newInstance());
                }
            }
        } catch (Exception e) {
            BioLog.e(e);
        }
    }
}
