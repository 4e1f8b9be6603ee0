package com.alipay.alipaysecuritysdk.api.legacy.service;

import com.alipay.alipaysecuritysdk.modules.y.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The registry of the host's service classes: a class name per appName and type, instantiated by
 * reflection on first use, one instance per class name. A null or blank appName is "public". The
 * RPC type falls back to the SDK's own RPCServiceImpl when no class was given.
 */
public class ServiceManager {
    public static final String TYPE_SERVICE_SYNC = "sync";
    public static final String TYPE_SERVICE_CONFIG = "config";
    public static final String TYPE_SERVICE_FGBG = "fgbg";
    public static final String TYPE_SERVICE_EXTERNAL_NET = "exnet";
    public static final String TYPE_SERVICE_RPC = "rpc";
    public static final String TYPE_SERVICE_LOG = "log";
    public static final String TYPE_SERVICE_MDAP = "mdap";
    public static final String TYPE_SERVICE_FILE_UPLOAD = "fileupload";

    private static final String DEFAULT_RPC_SERVICE = "com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.RPCServiceImpl";
    private static final String[] TYPES = {TYPE_SERVICE_SYNC, TYPE_SERVICE_CONFIG, TYPE_SERVICE_FGBG,
            TYPE_SERVICE_EXTERNAL_NET, TYPE_SERVICE_RPC, TYPE_SERVICE_LOG, TYPE_SERVICE_MDAP, TYPE_SERVICE_FILE_UPLOAD};

    /**
     * CLASS_NAMES is keyed by "appName|type", INSTANCES by class name: "shop|rpc" and "bank|rpc"
     * without a class both get the one default RPCServiceImpl.
     */
    private static final Map<String, String> CLASS_NAMES = new HashMap<String, String>();
    private static final Map<String, Object> INSTANCES = new HashMap<String, Object>();

    private static String key(String appName, String type) {
        // null, "" and "  " all become "public"; any other name is kept untrimmed, so " shop" and
        // "shop" are separate keys.
        return (appName == null || appName.trim().isEmpty() ? "public" : appName) + "|" + type;
    }

    /** A null class name removes the registration. */
    public static synchronized void setServiceClass(String appName, String type, String className) {
        // Removing or replacing a registration leaves any instance already made in INSTANCES.
        if (className == null) {
            CLASS_NAMES.remove(key(appName, type));
        } else {
            CLASS_NAMES.put(key(appName, type), className);
        }
    }

    /** Creates the services of appName now, so that a class that can't be made is logged at init. */
    public static void checkService(String appName) {
        for (String type : TYPES) {
            // Types with no registered class just return null without logging; only the RPC type
            // always has a class.
            getService(appName, type);
        }
    }

    /**
     * Synchronized because both maps are plain HashMaps.
     */
    public static synchronized Object getService(String appName, String type) {
        String className = CLASS_NAMES.get(key(appName, type));
        if (className == null && TYPE_SERVICE_RPC.equals(type)) {
            className = DEFAULT_RPC_SERVICE;
        }
        if (className == null) {
            return null;
        }
        Object service = INSTANCES.get(className);
        if (service == null) {
            try {
                // Needs a no-argument constructor that is reachable from here; a private one makes
                // newInstance throw.
                service = Class.forName(className).getDeclaredConstructor().newInstance();
                INSTANCES.put(className, service);
            } catch (Exception e) {
                // Nothing is cached on failure, so each later call tries again, logs again and
                // returns null.
                Logger.error("SEC_SDK-service", "can't create " + type + " service " + className, e);
            }
        }
        return service;
    }
}
