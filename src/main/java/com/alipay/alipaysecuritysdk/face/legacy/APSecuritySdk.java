/*
 * Coordinates one-time startup of the security SDK for each app name, held as a single
 * process-wide instance. Callers first stage a Configuration and optional service class names
 * through the fluent setters. init then publishes them to GlobalConfig and ServiceManager under
 * that app name, clears the staged values, and starts native loading, tracing, the apdid task
 * runner, config refresh, sync listeners and color modules in that order. Names that finish init
 * are kept in hasInitedList, which makes repeat calls return early and drives the onResume/onStop
 * fan-out to sync services, and each finished init schedules a color-label fetch about ten seconds
 * later.
 */
package com.alipay.alipaysecuritysdk.face.legacy;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.alipaysecuritysdk.apdid.legacy.manager.ApdidManager;
import com.alipay.alipaysecuritysdk.api.legacy.service.ConfigService;
import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;
import com.alipay.alipaysecuritysdk.api.legacy.service.SyncService;
import com.alipay.alipaysecuritysdk.common.legacy.config.ConfigManager;
import com.alipay.alipaysecuritysdk.common.legacy.config.Configuration;
import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.common.legacy.config.Locale;
import com.alipay.alipaysecuritysdk.devicecolor.legacy.manager.DeviceColorManager;
import com.alipay.alipaysecuritysdk.modules.internal.StringCipher;
import com.alipay.alipaysecuritysdk.modules.core.TraceHelper;
import com.alipay.alipaysecuritysdk.modules.y.NativeLoader;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.alipaysecuritysdk.modules.core.AppInfo;
import com.alipay.alipaysecuritysdk.modules.y.StringUtils;
import com.alipay.alipaysecuritysdk.modules.y.TaskExecutor;
import com.alipay.alipaysecuritysdk.modules.internal.ServiceStarter;
import com.alipay.alipaysecuritysdk.modules.internal.ApdidInitializer;
import com.alipay.alipaysecuritysdk.modules.core.ApdidTaskRunner;
import com.alipay.alipaysecuritysdk.modules.internal.SyncListenerFactory;
import com.alipay.alipaysecuritysdk.modules.y.ColorModuleInitializer;
import com.alipay.alipaysecuritysdk.sign.legacy.manager.SignManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class APSecuritySdk {
    /**
     * Service implementation class names staged by the fluent setters below; initServiveManager
     * hands them to ServiceManager for one app name and resets each to null, so they apply only to
     * the next init.
     */
    private String rpcServiceClassName = null;
    private String logServiceClassName = null;
    private String configServiceClassName = null;
    private String fileUploadServiceClassName = null;
    private String fgBgServiceClassName = null;
    private String mdapServiceClassName = null;
    private String exNetServiceClassName = null;

    /**
     * volatile so the double-checked lock in getInstance never lets another thread see a partly
     * built instance.
     */
    private static volatile APSecuritySdk mInstance = null;
    /**
     * App names whose init ran to completion; copy-on-write so onResume and onStop can iterate
     * while another thread's init appends.
     */
    private List<String> hasInitedList = new CopyOnWriteArrayList<String>();
    /**
     * Staged default configuration; init moves it into GlobalConfig for the app being initialised
     * and clears it, so a second app name gets none unless it is restaged or the two-argument init
     * recreates it.
     */
    private Configuration configuration = null;
    private String tenantId = null;
    /**
     * Milliseconds, as passed to Thread.sleep in initOtherTasks.
     */
    private final static int SLEEP_SECTION = 50;//休眠片段的间隔
    private APSecuritySdk() {
    }

    /**
     * The outer check skips the lock once the instance exists; the inner check stops two threads
     * that both saw null from each creating an instance.
     */
    public static APSecuritySdk getInstance() {
        if (null == mInstance) {
            synchronized (APSecuritySdk.class) {
                if (null == mInstance) {
                    mInstance = new APSecuritySdk();
                }
            }
        }
        return mInstance;
    }

    public APSecuritySdk setTenantId(String tenantId) {
        this.tenantId = tenantId;
        return this;
    }

    /**
     * Builds a configuration from a string decrypted at run time with the default key, env 0, a
     * false flag and time "1"; the tags map carries tenantId only when setTenantId gave a
     * non-empty value.
     */
    public Configuration createDefaultConfig() {
        HashMap<String, String> tags = new HashMap<String, String>();
        if (!TextUtils.isEmpty(tenantId)) {
            tags.put("tenantId", new String(tenantId));
        }
        String time = "1";
        return Configuration.createConfiguration(StringCipher.decrypt(StringCipher.defaultKey(),
                "926619F1DE9655F5422AE6CDCFD2B059FED4A7DB0427777C80AB1DEE454B51A3E16FD54EFE231F8BB30AD8EF86091F981CD4004A168737A3953450399CFD7AEE"),
                0, tags, false, time);
    }

    /**
     * Stages the default configuration only when none is staged, so an earlier configuration(...)
     * call wins, then runs the full init with a fixed placeholder token that passes the
     * blank-token check.
     */
    public synchronized void init(Context mContext, String appName) throws Exception {
        if (configuration == null) {
            configuration = createDefaultConfig();
            configuration(configuration);
        }
        init(mContext, appName, "BIZ_TOKEN_PLACEHOLDER");
    }

    public synchronized void init(Context mContext, String appName, String bizToken) throws Exception {
        // A null or blank name falls back to "public", the same rule hasInited uses.
        if (StringUtils.isBlank(appName)) {
            appName = "public";
        }

        // Set before the duplicate check, so even a repeat call updates the cached name.
        ApdidManager.cacheAppName = appName;

        // A repeat init for a completed name is a logged no-op, and the argument checks below are
        // skipped in that case.
        if (hasInitedList.contains(appName)) {
            Logger.info("SEC_SDK-apdid", "has inited : " + appName);
            return;
        }
        if (null == mContext) {
            throw new IllegalArgumentException("APSecuritySdk initialization error: mContext is null.");
        }
        if (StringUtils.isBlank(bizToken)) {
            throw new IllegalArgumentException("APSecuritySdk initialization error: bizToken is null.");
        }

        // Publish the staged configuration under this name, then clear it so it is not applied to
        // a later app name.
        if (null != configuration) {
            GlobalConfig.setConfiguration(appName, configuration);
            configuration = null;
        }

        // Registered first so that checkService and the service lookups in initSyncService see
        // this app's classes.
        this.initServiveManager(appName);

        ServiceManager.checkService(appName);

        // Context and token go into the shared store that APSign and the delayed color task read
        // from.
        UserIdStore.getInstance().context = mContext;

        UserIdStore.getInstance().bizToken = bizToken;

        NativeLoader.load();
        TraceHelper.getInstance();
        TraceHelper.init(mContext, AppInfo.getAppInfo());
        TraceHelper.getInstance();
        // The trace opened here is closed with the same tag at the end of init; an exception in
        // between leaves it open.
        TraceHelper.begin("e37f013");

        ApdidTaskRunner.getInstance().start();

        // init apdid sdk
        ApdidManager.getInstance();
        // apdid setup failures are only logged, so init carries on.
        try {
            ApdidInitializer.init();
        } catch (Exception e) {
            Logger.error("SEC_SDK-apdid", e);
        }

        // The third argument is always true here, because names already in the list returned early
        // above and init is synchronized.
        ConfigManager.refreshConfigDataFromRpc(mContext, appName, hasInitedList.contains(appName) == false);//refresh config first

        /** initialize sync service **/
        this.initSyncService(mContext, appName);

        ServiceStarter.start();

        /** initialize color **/
        ColorModuleInitializer.getInstance().init();
        SignManager.getInstance().initColorInfo(0);
        DeviceColorManager.getInstance();

        initOtherTasks();
        // The name is recorded only after every step above returned without throwing, so a failed
        // init is retried in full on the next call.
        hasInitedList.add(appName);

        TraceHelper.getInstance();
        TraceHelper.end("e37f013");
    }

    private void initToken(final String apdid) {
        try {
            String t = GlobalConfig.getGlobalSwitch("apdid_do_first_swich");
            if ("1".equals(t)) {
                APDID.initToken(apdid, null, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化其它任务
     */
    private void initOtherTasks() {
        // Runs on the executor so init is not held up: it waits 10000 ms in 50 ms slices (200
        // sleeps), then asks the color provider for a label with env 0 and whatever biz token the
        // store holds at that moment.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int toSleep = 10000;
                    while (toSleep > 0) {
                        Thread.sleep(SLEEP_SECTION);
                        toSleep -= SLEEP_SECTION;
                    }

                    // 获取颜色标签
                    UserIdStore.getInstance().deviceColorProvider.getColorLabel(0, UserIdStore.getInstance().bizToken, null);
                } catch (Exception e) {
                    // An InterruptedException from the sleeps also ends up here and ends the task
                    // without fetching a label.
                    Logger.error("SEC_SDK-apdid", e);
                }
            }
        });
    }


    /**
     * 初始化sync服务
     *
     * @param appName
     */
    public void initSyncService(Context mContext, String appName) {
        // The sync listener is wired only when this app has a sync service; the config-change
        // listener is looked up under "public" whatever the app name.
        SyncService syncService = (SyncService) ServiceManager.getService(appName, ServiceManager.TYPE_SERVICE_SYNC);
        if (null != syncService) {
            syncService.addListener(SyncListenerFactory.getListener());
            syncService.registerBiz();
        }

        ConfigService configService = (ConfigService) ServiceManager.getService("public", ServiceManager.TYPE_SERVICE_CONFIG);
        if (configService != null) {
            configService.addConfigChangeListener("terminal_dynamic_config", SyncListenerFactory.getListener());
        }
    }

    public void onResume() {
        // Each distinct sync service is resumed once, even when several app names return the same
        // instance; contains compares with equals.
        List<SyncService> servicesTmpList = new ArrayList<SyncService>();//handle the same appName service
        //from sync
        for (String appName : hasInitedList) {
            SyncService syncService = (SyncService) ServiceManager.getService(appName, ServiceManager.TYPE_SERVICE_SYNC);
            if ((null != syncService) && !servicesTmpList.contains(syncService)) {
                servicesTmpList.add(syncService);
                syncService.onResume();
            }
        }
    }

    public void onStop() {
        // Same de-duplication as onResume, so a shared service is stopped once.
        List<SyncService> servicesTmpList = new ArrayList<SyncService>();//handle the same appName service
        //from sync
        for (String appName : hasInitedList) {
            SyncService syncService = (SyncService) ServiceManager.getService(appName, ServiceManager.TYPE_SERVICE_SYNC);
            if ((null != syncService) && !servicesTmpList.contains(syncService)) {
                servicesTmpList.add(syncService);
                syncService.onStop();
            }
        }
    }

    /**
     * Set Configuration. This method should be called before getInstance().Init().
     *
     * @param config
     */
    public void setConfiguration(Configuration config) {
        // Publishes to GlobalConfig at once, unlike configuration(Configuration), which only
        // stages a value for init.
        setConfiguration("public", config);
    }

    /**
     * Set Configuration. This method should be called before getInstance().Init().
     *
     * @param appName
     * @param config
     */
    public void setConfiguration(String appName, Configuration config) {
        // config must be non-null, because its fields are read for the log before it is stored.
        Logger.info("SEC_SDK-sdk", "appName: " + appName + ", set local: " + config.locale + ", gateway:" + config.gateway + ", env:" + config.envMode);
        GlobalConfig.setConfiguration(appName, config);
    }

    public void setUserId(String userId){
        // Written straight to the shared store; no init check is made.
        UserIdStore.getInstance().userId = userId;
    }

    /**
     * Set Configuration. This method should be called before getInstance().Init().
     *
     * @param local
     * @param env
     */
    public void setConfiguration(Locale local, int env) {
        // Builds the configuration from locale and env and stores it under "public" immediately.
        this.setConfiguration("public", local, env);
    }

    /**
     * Set Configuration. This method should be called before getInstance().Init().
     *
     * @param appName
     * @param local
     * @param env
     */
    public void setConfiguration(String appName, Locale local, int env) {
        Logger.info("SEC_SDK-apdid", "appName: " + appName + ", set local: " + local + ", env:" + env);
        GlobalConfig.setConfiguration(appName, Configuration.getConfiguration(local, env));
    }

    /**
     * Set Configuration. This method should be called before getInstance().Init().
     *
     * @param config
     */
    public APSecuritySdk configuration(Configuration config) {
        // Only staged; it takes effect at the next init, which copies it into GlobalConfig under
        // that init's app name.
        configuration = config;
        return this;
    }

    /**
     * Set Configuration. This method should be called before getInstance().Init().
     *
     * @param appName
     * @param config
     */
    public APSecuritySdk configuration(String appName, Configuration config) {
        Logger.info("SEC_SDK-sdk", "appName: " + appName + ",set local: " + config.locale + ", gateway:" + config.gateway + ", env:" + config.envMode);
        // Unlike the single-argument form, this writes to GlobalConfig immediately.
        GlobalConfig.setConfiguration(appName, config);
        return this;
    }

    /**
     * Set Configuration. This method should be called before getInstance().Init().
     *
     * @param local
     * @param env
     */
    public APSecuritySdk configuration(Locale local, int env) {
        // Staged like configuration(Configuration) and consumed by the next init.
        configuration = Configuration.getConfiguration(local, env);
        return this;
    }

    /**
     * Set Configuration. This method should be called before getInstance().Init().
     *
     * @param appName
     * @param local
     * @param env
     */
    public APSecuritySdk configuration(String appName, Locale local, int env) {
        Logger.info("SEC_SDK-apdid", "appName: " + appName + ", set local: " + local + ", env:" + env);
        // Written immediately for the given app name, with no staging.
        GlobalConfig.setConfiguration(appName, Configuration.getConfiguration(local, env));
        return this;
    }

    /**
     * Example: after exNetServiceClassName("X") and rpcServiceClassName("Y"), the RPC class
     * becomes the ExNet RPC implementation instead of Y, and this app's configuration is replaced
     * by createConfiguration(appName, 0), overriding what init has just published.
     */
    private void initServiveManager(String appName) {
        if (this.exNetServiceClassName != null) {
            this.rpcServiceClassName = "com.alipay.alipaysecuritysdk.api.legacy.service.impl.ExNetRPCServiceImpl";
            GlobalConfig.setConfiguration(appName, Configuration.createConfiguration(appName, 0));
        }
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_EXTERNAL_NET, exNetServiceClassName);
        this.exNetServiceClassName = null;
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_RPC, this.rpcServiceClassName);
        this.rpcServiceClassName = null;
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_LOG, logServiceClassName);
        this.logServiceClassName = null;
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_MDAP, this.mdapServiceClassName);
        this.mdapServiceClassName = null;
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_CONFIG, this.configServiceClassName);
        this.configServiceClassName = null;
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_FILE_UPLOAD, this.fileUploadServiceClassName);
        this.fileUploadServiceClassName = null;
        ServiceManager.setServiceClass(appName, ServiceManager.TYPE_SERVICE_FGBG, this.fgBgServiceClassName);
        this.fgBgServiceClassName = null;
    }

    public APSecuritySdk rpcServiceClassName(String rpcServiceClassName) {
        // This setter and the ones below only stage a value, which the next init consumes and
        // clears.
        this.rpcServiceClassName = rpcServiceClassName;
        return this;
    }

    public APSecuritySdk logServiceClassName(String logServiceClassName) {
        this.logServiceClassName = logServiceClassName;
        return this;
    }

    public APSecuritySdk mdapServiceClassName(String mdapServiceClassName) {
        this.mdapServiceClassName = mdapServiceClassName;
        return this;
    }

    public APSecuritySdk configServiceClassName(String configServiceClassName) {
        this.configServiceClassName = configServiceClassName;
        return this;
    }

    public APSecuritySdk fileUploadServiceClassName(String fileUploadServiceClassName) {
        this.fileUploadServiceClassName = fileUploadServiceClassName;
        return this;
    }

    public APSecuritySdk fgBgServiceClassName(String fgBgServiceClassName) {
        this.fgBgServiceClassName = fgBgServiceClassName;
        return this;
    }

    public APSecuritySdk exNetServiceClassName(String exNetServiceClassName) {
        this.exNetServiceClassName = exNetServiceClassName;
        return this;
    }

    public boolean hasInited(String appName) {
        // Same blank-to-"public" rule as init, so hasInited(null) reports on "public".
        if (StringUtils.isBlank(appName)) {
            appName = "public";
        }

        return hasInitedList.contains(appName);
    }
}
