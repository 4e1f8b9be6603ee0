/*
 * Keeps one process-wide manager that brings up the native security stack on the first successful
 * request and then hands out trusted modules by interface. getInstance runs the staged
 * initialization (native command, SCP loader, SI image with the auth code, then the soft TEE) and
 * stops at the first nonzero code. Only a zero result creates the instance, so a failed attempt
 * returns null and the next call retries. getModule maps an interface to its implementation class,
 * creates and initializes that class once, and caches it in a concurrent map keyed by interface.
 * Initialization failures and sampled successes are reported with their cost.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.alipaysecuritysdk.modules.core.ScpLoader;
import com.alipay.alipaysecuritysdk.modules.core.SoftTeeManager;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;
import com.alipay.softtee.legacy.NativeHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public class TrustedTerminalManager {
    /**
     * Interface-to-implementation table; it is static but filled in the constructor, which runs
     * once because the instance is created only once.
     */
    private static final Map<Class<?>, Class<?>> clazzMap = new HashMap();
    private static volatile TrustedTerminalManager mInstance;
    /**
     * Auth code given to the call that created the instance; later getInstance calls with another
     * code get the same instance and leave this value unchanged.
     */
    private static String initedAuthoCode = null;
    private static final Object LOCK = new Object();
    private final Set<String> initedAuthCodeSets = new CopyOnWriteArraySet();
    private final Context mContext;
    /**
     * Cache of initialized modules; only modules whose initialize returned 0 are stored here.
     */
    private final ConcurrentHashMap<Class<?>, ITrustedModule> moduleMap = new ConcurrentHashMap<>();

    private TrustedTerminalManager(Context context) {
        this.mContext = context;
        clazzMap.put(IEvelopeCryptoModule.class, EvelopeCryptoModule.class);
        clazzMap.put(ISafeOtpModule.class, SafeOtpModule.class);
        clazzMap.put(IDynamicCryptoModule.class, DynamicCryptoModule.class);
        clazzMap.put(ITrustedSignatureModule.class, TrustedSignatureModule.class);
        clazzMap.put(IStaticCryptoModule.class, StaticCryptoModule.class);
        clazzMap.put(ISafeSignatureModule.class, SafeSignatureModule.class);
        clazzMap.put(IStaticStoreModule.class, StaticStoreModule.class);
        clazzMap.put(IModelProtectModule.class, ModelProtectModule.class);
        clazzMap.put(ITrustedEngineModule.class, TrustedEngineModule.class);
        clazzMap.put(IDeviceColorModule.class, DeviceColorModule.class);
    }

    /**
     * Double-checked creation under the class lock; mInstance is volatile, so readers outside the
     * lock see a fully constructed manager.
     */
    public static TrustedTerminalManager getInstance(Context context, String authCode) {
        if (mInstance == null) {
            synchronized (TrustedTerminalManager.class) {
                // If initialize fails, mInstance stays null, null is returned, and the next call
                // runs the whole initialization again.
                if (mInstance == null && initialize(context, authCode) == 0) {
                    mInstance = new TrustedTerminalManager(context);
                    initedAuthoCode = authCode;
                }
            }
        }
        return mInstance;
    }

    /**
     * Returns 0 on success or the first nonzero stage code; each stage runs only when the one
     * before returned 0, and a null context fails the soft TEE stage with 1. Example: if
     * ScpLoader.init returns 5, the image and soft TEE stages are skipped and 5 is returned.
     */
    private static int initialize(Context context, String authCode) {
        long startTime = System.currentTimeMillis();
        // The user id store keeps the first context it was given; a later context does not replace
        // it.
        if (!UserIdStore.getInstance().hasContext()) {
            UserIdStore.getInstance().context = context;
        }
        int errorCode = 0;
        try {
            EdgeNativeBridge.scpInvokeEvent(533853635);
        } catch (EdgeException e) {
            errorCode = e.getErrorCode();
        }
        Logger.info("SEC_SDK-ttm", "可信管理器初始化开始, 初始化Command: " + errorCode);
        if (errorCode == 0) {
            errorCode = ScpLoader.init();
            Logger.info("SEC_SDK-ttm", "可信管理器初始化开始, 初始化SCP: " + errorCode);
            if (errorCode == 0) {
                errorCode = EdgeNativeBridge.initSI(context, authCode);
                Logger.info("SEC_SDK-ttm", "可信管理器初始化开始, 初始化图片: " + errorCode);
                if (errorCode == 0) {
                    SoftTeeManager softTeeManager = SoftTeeManager.getInstance();
                    if (context == null) {
                        errorCode = 1;
                    } else {
                        softTeeManager.context = context;
                        errorCode = NativeHelper.init(softTeeManager.context);
                    }
                    Logger.info("SEC_SDK-ttm", "可信管理器初始化开始, 初始化SoftTee: " + errorCode);
                }
            }
        }
        long endTime = System.currentTimeMillis();
        if (errorCode != 0) {
            Logger.error("SEC_SDK-ttm", "可信管理器初始化失败：", new TrustedException(errorCode));
        }
        if (TrustedTerminalUtils.shouldSample(errorCode)) {
            String codeValue = String.valueOf(errorCode);
            String costValue = String.valueOf(endTime - startTime);
            String errorValue = String.valueOf(errorCode);
            HashMap<String, String> sampleInfo = new HashMap<>();
            sampleInfo.put("cost", costValue);
            sampleInfo.put("error", errorValue);
            EventReporter.report("TrustedTerminalManager", "initialize", codeValue, sampleInfo);
        }
        return errorCode;
    }

    /**
     * Returns the cached module or creates it. Null means failure: 101 for a null interface, 102
     * for an unmapped one, 103 or 104 when the class cannot be instantiated, or else the module's
     * own nonzero initialize result. Example: ITrustedSignatureModule builds
     * TrustedSignatureModule, initializes it with the manager's context and caches it when the
     * result is 0.
     */
    public ITrustedModule getModule(Class<?> moduleInterface) {
        Class<?> implClass;
        ITrustedModule module;
        int errorCode;
        int initResult;
        if (moduleInterface == null) {
            errorCode = 101;
            module = null;
        } else {
            // Fast path without the lock for modules already cached.
            module = this.moduleMap.get(moduleInterface);
            if (module != null) {
                errorCode = 0;
            } else {
                implClass = clazzMap.get(moduleInterface);
                if (implClass == null) {
                    errorCode = 102;
                } else {
                    // Double-checked under a lock so each module is instantiated and initialized
                    // at most once; a module whose initialize fails is neither cached nor
                    // returned, and is rebuilt on the next call.
                    synchronized (LOCK) {
                        module = this.moduleMap.get(moduleInterface);
                        if (module == null) {
                            try {
                                Logger.info("SEC_SDK-ttm", "可信模块管理器新建实例：" + moduleInterface.toString());
                                // newInstance needs an accessible no-argument constructor on the
                                // implementation class.
                                module = (ITrustedModule) implClass.newInstance();
                                Logger.info("SEC_SDK-ttm", "可信模块管理器初始化实例：" + moduleInterface.toString());
                                initResult = module.initialize(this.mContext);
                                if (initResult != 0) {
                                    errorCode = initResult;
                                    module = null;
                                } else {
                                    this.moduleMap.put(moduleInterface, module);
                                    Logger.info("SEC_SDK-ttm", "可信模块管理器构造实例成功：" + moduleInterface.toString());
                                    errorCode = initResult;
                                }
                            } catch (InstantiationException e) {
                                errorCode = 103;
                            } catch (IllegalAccessException e) {
                                errorCode = 104;
                            }
                        } else {
                            errorCode = 0;
                        }
                    }
                }
            }
        }
        if (errorCode != 0) {
            Logger.info("SEC_SDK-ttm", "获取模块失败：" + errorCode);
        } else {
            moduleInterface.getName();
        }
        return module;
    }

    public String getVersion() {
        return "";
    }

    /**
     * Null until the manager has been created successfully.
     */
    public static String getInitedAuthoCode() {
        return initedAuthoCode;
    }
}
