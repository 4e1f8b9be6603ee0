/*
 * Manages the device identifier (apdid) and its token for each app name. init decides whether the
 * cached device data is still current. If it is not, init collects the data, sends it over RPC and
 * stores the reply in settings, the memory cache, local model storage and degrade storage.
 * baseInitToken runs init on a TaskExecutor worker, then reads a TokenResult and hands it to an
 * optional listener, using a locally generated degrade token when there is no server token. Reads
 * try the memory cache before persistent storage, and a global switch gates them: bit 1 enables
 * token reads and bit 0 enables init.
 */
package com.alipay.alipaysecuritysdk.apdid.legacy.manager;

import android.content.Context;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alipay.alipaysecuritysdk.api.legacy.service.FgBgService;
import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcResponse;
import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.common.legacy.crypto.bridge.JNIBridge;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecExceptionEnums;
import com.alipay.alipaysecuritysdk.common.legacy.model.InitResultListener;
import com.alipay.alipaysecuritysdk.common.legacy.model.TokenResult;
import com.alipay.alipaysecuritysdk.modules.y.ApdidModel;
import com.alipay.alipaysecuritysdk.modules.y.ApdidService;
import com.alipay.alipaysecuritysdk.modules.core.AppInfo;
import com.alipay.alipaysecuritysdk.modules.y.ClientKeyProvider;
import com.alipay.alipaysecuritysdk.modules.y.CollectorConfigUpdater;
import com.alipay.alipaysecuritysdk.modules.y.DegradeStorage;
import com.alipay.alipaysecuritysdk.modules.core.DeviceInfo;
import com.alipay.alipaysecuritysdk.modules.y.DeviceStateChecker;
import com.alipay.alipaysecuritysdk.modules.core.BuildInfo;
import com.alipay.alipaysecuritysdk.modules.y.EnvironmentChecker;
import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.alipaysecuritysdk.modules.y.EventTracker;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.LocalStorage;
import com.alipay.alipaysecuritysdk.modules.y.MapSerializer;
import com.alipay.alipaysecuritysdk.modules.y.MemoryCache;
import com.alipay.alipaysecuritysdk.modules.y.RequestDataBuilder;
import com.alipay.alipaysecuritysdk.modules.y.RpcClient2;
import com.alipay.alipaysecuritysdk.modules.y.SettingsStore;
import com.alipay.alipaysecuritysdk.modules.y.StringUtils;
import com.alipay.alipaysecuritysdk.modules.y.TaskExecutor;
import com.alipay.alipaysecuritysdk.modules.y.TokenStorage;
import com.alipay.alipaysecuritysdk.modules.y.UmidProvider;
import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.alipaysecuritysdk.modules.y.UtdidProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A singleton that keeps per-app state in the two flag maps below and in static stores keyed by
 * app name.
 */
public class ApdidManager implements ApdidService {
    private static final String TAG = "ApdidManager";

    private static final String LOG_TAG = "SEC_SDK-apdid";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * object to other threads.
     */
    private static volatile ApdidManager mInstance;

    /**
     * Keyed by app name. baseInitToken sets it true before its background init is even submitted,
     * so true means init was requested, not that it finished.
     */
    private Map<String, Boolean> mInited;

    /**
     * Keyed by app name and true only while init runs. init clears it in its finally block, so it
     * resets even when init throws.
     */
    private Map<String, Boolean> mIniting;

    private Context mContext;

    /**
     * Returns false for an app name that was never recorded. The containsKey and get calls run
     * under the class lock, so a concurrent setter can't change the entry between them.
     */
    public boolean isInited(String appName) {
        synchronized (ApdidManager.class) {
            return (mInited.containsKey(appName) ? mInited.get(appName) : false);
        }
    }

    public boolean isIniting(String appName) {
        synchronized (ApdidManager.class) {
            return (mIniting.containsKey(appName) ? mIniting.get(appName) : false);
        }
    }

    public void setInited(String appName, boolean inited) {
        synchronized (ApdidManager.class) {
            mInited.put(appName, inited);
        }
    }

    public void setIniting(String appName, boolean initing) {
        synchronized (ApdidManager.class) {
            mIniting.put(appName, initing);
        }
    }

    /**
     * Captures UserIdStore's context once. A context set there later is not seen by this instance.
     */
    private ApdidManager() {
        mInited = new ConcurrentHashMap<String, Boolean>();
        mIniting = new ConcurrentHashMap<String, Boolean>();
        mContext = UserIdStore.getInstance().context;
    }

    /**
     * The unlocked read keeps the common path free of locking. The second check under the lock
     * stops two threads from both constructing an instance. The new instance is registered in
     * UserIdStore before it is returned.
     */
    public static ApdidManager getInstance() {
        if (mInstance == null) {
            synchronized (ApdidManager.class) {
                if (mInstance == null) {
                    mInstance = new ApdidManager();
                    UserIdStore.getInstance().apdidService = mInstance;
                }
            }
        }
        return mInstance;
    }

    /**
     * 数据收集流程
     *
     * @param appName
     *            请求 appName
     * @param info
     *            信息
     * @param flag
     *            是否忽略频控 true 忽略频控
     * @return 状态码
     * @see 0 成功，非0 错误
     */
    public int init(String appName, Map<String, String> info, boolean flag) {
        // Starts at 4, the failure code. It stays 4 if an exception escapes, and the catch also
        // sets it back to 4.
        int ret = 4;
        setIniting(appName, true);
        Logger.log(LOG_TAG, "start init apdid process");
        try {
            // Runs first so that a gateway change wipes cached state before any cached value is
            // read below.
            doFirst(appName, info, flag);
            // The result is unused here. The call loads the stored model into the memory cache
            // when the cache has no apdid.
            getLocalApdid(mContext, appName);
            MemoryCache.reset(appName);
            UserIdStore.getInstance().clientKeyProvider.refresh();
            // Stays false unless the checks below find the cached data current and a local token
            // present. False means the data is collected and sent again.
            boolean dataUpToDate = false;
            EnvironmentChecker envChecker = new EnvironmentChecker(mContext);
            boolean isSuspicious = EnvironmentChecker.isSuspicious();
            List<String> urls = new ArrayList<String>();
            urls.add(SettingsStore.getWebRtcUrl(envChecker.context, appName));
            // True when either the URL check or the system proxy check returns true. Either one
            // sends control to the token-only test in the else branch.
            boolean stateDetected = DeviceStateChecker.check(urls)
                    || DeviceStateChecker.check(new DeviceStateChecker.SystemProxyChecker());
            if (!isSuspicious && !stateDetected) {
                RequestDataBuilder.clearCache(appName);
                String buildRequestData = RequestDataBuilder.buildRequestData(envChecker.context,
                        appName, info);
                // Compared with the freshly built request data. A mismatch leaves dataUpToDate
                // false and forces collection.
                String requestDataHash = MemoryCache.getDataSignature(appName);
                // 静态数据发生变化 需要重采
                if (StringUtils.equals(buildRequestData, requestDataHash)) {
                    // tid and utdid from info are checked against the cached values. An empty
                    // value skips its comparison, and a non-empty one must match. Example: info
                    // tid "A" with cached tid "B" leaves dataUpToDate false even though the
                    // request data matched.
                    String tid = MapSerializer.get(info, "tid");
                    String utdid = MapSerializer.get(info, "utdid");
                    /**
                     * tid,utdid不同、数据重采检测未通过或本地Token为空 数据需要重采
                     */
                    if ((!StringUtils.isNotEmpty(tid)
                            || StringUtils.equals(tid, MemoryCache.getTid(appName)))
                            && (!StringUtils.isNotEmpty(utdid)
                            || StringUtils.equals(utdid, MemoryCache.getUtdid(appName)))
                            && MemoryCache.isUpToDate(envChecker.context, appName)
                            && !StringUtils.isEmpty(getInstance().getLocalToken(appName))) {
                        dataUpToDate = true;
                    }
                }
            } else if (!StringUtils.isEmpty(getInstance().getLocalToken(appName))) {
                // 检测到异常环境时 本地Token不为空则无需重采
                dataUpToDate = true;
            }
            Logger.log(LOG_TAG,
                    "check is update data info, detect:" + (!dataUpToDate) + ", force:" + flag);
            // The check time is stored whether or not collection follows.
            String timestamp = String.valueOf(DeviceInfo.getTimestamp());
            SettingsStore.setLastCheckTime(mContext, appName, timestamp);
            // flag forces collection even when the data is current. Only current data without
            // force returns 0 and sends no request.
            if (dataUpToDate && !flag) {
                ret = 0;
            } else {
                if (GlobalConfig.getConfiguration(appName).needUmid) {
                    UmidProvider.init(mContext);
                }
                Logger.log(LOG_TAG, "prepare to collect data and send data to server");
                // Umid is initialised before the request is built, and building reads the umid
                // token under the same needUmid condition.
                DeviceRpcRequest deviceRpcRequest = createStaticRequest(mContext, appName, info);
                DeviceRpcResponse deviceRpcResponse = RpcClient2.sendRequest(mContext, appName,
                        deviceRpcRequest);
                // doResponse stores the reply on status 1 and returns 0, 1 or 4, but it returns 0
                // whenever a local token exists afterwards.
                ret = doResponse(appName, info, deviceRpcResponse);
                // These steps run after doResponse even when the request failed. Without any
                // response only the tokens are saved, and doResponse's code stands.
                TokenStorage.saveTokens(mContext, appName, getLocalToken(appName),
                        SettingsStore.getConfigFlag(mContext));
                if (deviceRpcResponse != null) {
                    UserIdStore.getInstance().clientKeyProvider.save(appName,
                            deviceRpcResponse.getResultDataToJson());
                    Map<String, String> data = deviceRpcResponse.getResultData();
                    // rConfig is forwarded only when it is non-empty.
                    String rConfig = data.get("rConfig");
                    if (StringUtils.isNotEmpty(rConfig)) {
                        UserIdStore.getInstance().signManager.updateColorCode("pull", rConfig);
                    }
                    UserIdStore.getInstance().deviceColorProvider.updateColorLabel("static",
                            deviceRpcResponse.getResultDataToJson());
                }
            }
        } catch (Exception e) {
            // Any exception in the process ends with code 4 after it is logged and reported.
            Logger.log(LOG_TAG, "apdid main process error", e);
            EventReporter.report(ApdidManager.class.getSimpleName(), e.toString());
            ret = 4;
        } finally {
            setIniting(appName, false);
        }
        return ret;
    }

    /**
     * Builds the request from cached state. A non-empty session id from info replaces the local
     * token, and apdid, priApdid and lastTime come from the stored model when there is one.
     */
    private static DeviceRpcRequest createStaticRequest(Context context, String appName,
            Map<String, String> info) {
        DeviceRpcRequest deviceRpcRequest = new DeviceRpcRequest();
        String sessionId = MapSerializer.get(info, "sessionId");
        String rpcVersion = MapSerializer.get(info, "rpcVersion");
        String localToken = getInstance().getLocalToken(appName);
        // The dynamic key is the one saveToStorage stored from the last successful reply.
        String dynamicKey = SettingsStore.getDynamicKey(context, appName);
        String umidToken = "";
        if (GlobalConfig.getConfiguration(appName).needUmid) {
            umidToken = UmidProvider.getUmidToken(context);
        }
        deviceRpcRequest.setUmidToken(umidToken);
        deviceRpcRequest.setDynamicKey(dynamicKey);
        deviceRpcRequest.setOs("android");
        deviceRpcRequest.setRpcVersion(rpcVersion);
        if (StringUtils.isNotEmpty(sessionId)) {
            deviceRpcRequest.setToken(sessionId);
        } else {
            deviceRpcRequest.setToken(localToken);
        }
        ApdidModel apdidModel = LocalStorage.loadModel(context, appName);
        if (apdidModel != null) {
            deviceRpcRequest.setApdid(apdidModel.apdid);
            deviceRpcRequest.setPriApdid(apdidModel.apdid);
            deviceRpcRequest.setLastTime(apdidModel.lastTime);
        }
        // Built from info, which doFirst has already extended with forceReport.
        Map<String, String> buildDataMap = RequestDataBuilder.buildDataMap(context, appName, info);
        // 如果加密串不为空, 走特殊流程
        do {
            // With a secret, the JSON of the data map is encrypted and sent as two entries:
            // default holds the encoded ciphertext and wbType holds the configured secret. Without
            // a secret the plain map is sent.
            if (GlobalConfig.getConfiguration(appName).secret != null) {
                try {
                    String aesEncrypt = StringUtils
                            .encode(JNIBridge.aesEncrypt(JSON.toJSONString(buildDataMap)));
                    Map<String, String> encryptedDataMap = new HashMap<String, String>(2);
                    encryptedDataMap.put("default", aesEncrypt);
                    encryptedDataMap.put("wbType", GlobalConfig.getConfiguration(appName).secret);
                    deviceRpcRequest.setDataMap(encryptedDataMap);
                } catch (Throwable e) {
                    // If encryption fails, the plain map is sent instead, so a request still goes
                    // out. break only leaves the single-pass loop.
                    Logger.log(LOG_TAG, e);
                    deviceRpcRequest.setDataMap(buildDataMap);
                    break;
                }
            } else {
                deviceRpcRequest.setDataMap(buildDataMap);
            }
        } while (false);
        RpcClient2.prepareRequest(deviceRpcRequest);
        return deviceRpcRequest;
    }

    /**
     * Clears all caches only when a gateway was cached before and differs from the configured one.
     * On the first run nothing is cached, so the gateway is just recorded. Also writes forceReport
     * "1" or "0" into the caller's info map, which is then passed on to the data builders.
     */
    private void doFirst(String appName, Map<String, String> info, boolean flag) {
        // 环境变更检测
        String gatewayCached = SettingsStore.getGateway(mContext, appName);
        String gatewayWriting = GlobalConfig.getConfiguration(appName).gateway;
        if (StringUtils.isNotEmpty(gatewayCached)
                && !StringUtils.equals(gatewayCached, gatewayWriting)) {
            LocalStorage.clear(mContext);
            DegradeStorage.clear(mContext);
            MemoryCache.clearCache(appName);
            Logger.log(LOG_TAG, "env change clear cache finished !!!");
        }
        // Stored whenever the two differ, including on the first run, so the next run compares
        // against this gateway.
        if (!StringUtils.equals(gatewayCached, gatewayWriting)) {
            SettingsStore.setGateway(mContext, appName, gatewayWriting);
        }
        if (info != null) {
            info.put("forceReport", flag ? "1" : "0");
        }
    }

    /**
     * Status 3 gives 1, and status 1 saves the reply and gives 0. Status 2, any other status and a
     * null response give 4. Example: status 2 with a token already cached still returns 0 because
     * of the final line.
     */
    private int doResponse(String appName, Map<String, String> info,
            DeviceRpcResponse deviceRpcResponse) {
        int ret = 4;
        if (deviceRpcResponse == null) {
            Logger.warn(LOG_TAG, "rpc send data failed, response is null : " + appName);
        } else {
            if (deviceRpcResponse.getStatus() == 3) {
                Logger.warn(LOG_TAG, "rpc send data failed, illegal appname or appkey : " + appName);
                ret = 1;
            }
            if (deviceRpcResponse.getStatus() == 2) {
                Logger.warn(LOG_TAG, "rpc send data failed, network failed : " + appName);
            }
            if (deviceRpcResponse.getStatus() == 1) {
                Logger.log(LOG_TAG, "rpc send data success !!! : " + appName);
                saveToStorage(appName, deviceRpcResponse, info);
                ret = 0;
            }
        }
        // The tracked and reported code is ret before the local-token override below.
        EventTracker.track("rpc_request", "state", String.valueOf(ret));
        EventReporter.report(String.valueOf(ret));
        // Returns 0 when any local token exists, whether cached earlier or just saved, so callers
        // see success while an older token is usable.
        return !StringUtils.isNotEmpty(getLocalToken(appName)) ? ret : 0;
    }

    /**
     * Returns the utdid from info when it is non-empty and differs from the cached one, caching it
     * first. Otherwise it returns the cached value. Example: an empty info utdid with cached "U1"
     * returns "U1".
     */
    private String updateUtdid(String appName, Map<String, String> info) {
        String remoteUtdid = MapSerializer.get(info, "utdid");
        if (StringUtils.isNotEmpty(remoteUtdid)
                && !StringUtils.equals(remoteUtdid, MemoryCache.getUtdid(appName))) {
            MemoryCache.setUtdid(appName, remoteUtdid);
        } else {
            remoteUtdid = MemoryCache.getUtdid(appName);
        }
        return remoteUtdid;
    }

    /**
     * Same rule as updateUtdid, applied to tid: a new non-empty tid replaces the cached one,
     * otherwise the cached tid is returned.
     */
    private String updateTid(String appName, Map<String, String> info) {
        String remoteTid = MapSerializer.get(info, "tid");
        if (StringUtils.isNotEmpty(remoteTid)
                && !StringUtils.equals(remoteTid, MemoryCache.getTid(appName))) {
            MemoryCache.setTid(appName, remoteTid);
        } else {
            remoteTid = MemoryCache.getTid(appName);
        }
        return remoteTid;
    }

    /**
     * Passes vmCollectConfig to the collector updater only when the result data contains that key.
     */
    private void handleDvmCollectConfig(DeviceRpcResponse response) {
        Map<String, String> resultData = response.getResultData();
        if (resultData.containsKey("vmCollectConfig")) {
            String collectConfig = resultData.get("vmCollectConfig");
            CollectorConfigUpdater.update(mContext, collectConfig);
        }
    }

    /**
     * Settings go to persistent storage first, then the memory cache is filled. The model saved to
     * local storage is read back from that cache, so it carries the values just set. The token
     * kept in degrade storage is likewise read from the memory cache.
     */
    private void saveToStorage(String appName, DeviceRpcResponse deviceRpcResponse,
            Map<String, String> info) {
        boolean bugtrackSwitch = deviceRpcResponse.getBugTrackSwitch();
        String dynamicKey = deviceRpcResponse.getDynamicKey();
        String timeInterval = deviceRpcResponse.getTimeInterval();
        String webRtcUrl = deviceRpcResponse.getWebRtcUrl();
        String apseDegrade = deviceRpcResponse.getApseDegrade();
        // 用于保存配置信息
        SettingsStore.setBugTrackSwitch(mContext, appName, bugtrackSwitch);
        SettingsStore.setDynamicKey(mContext, appName, dynamicKey);
        SettingsStore.setTimeInterval(mContext, appName, timeInterval);
        SettingsStore.setWebRtcUrl(mContext, appName, webRtcUrl);
        SettingsStore.setApseDegrade(mContext, appName, apseDegrade);
        SettingsStore.setLastUpdate(mContext, appName, System.currentTimeMillis());
        SettingsStore.setResultData(mContext, appName, deviceRpcResponse.getResultData());
        /**
         * Memory 缓存
         */
        String buildRequestData = RequestDataBuilder.buildRequestData(mContext, appName, info);
        MemoryCache.setDataMap(appName, buildRequestData);
        MemoryCache.setToken(appName, deviceRpcResponse.getToken());
        MemoryCache.setApdid(appName, deviceRpcResponse.getApdid());
        MemoryCache.setLastTime(appName, deviceRpcResponse.getLastTime());
        // updateTid and updateUtdid already cache a changed value, so these sets write the same
        // value again.
        MemoryCache.setTid(appName, updateTid(appName, info));
        MemoryCache.setUtdid(appName, updateUtdid(appName, info));
        MemoryCache.reset(appName);
        ApdidModel model = MemoryCache.getModel(appName);
        LocalStorage.saveModel(mContext, model, appName);
        LocalStorage.clearLegacy(mContext, appName);
        // 降级 缓存
        String localToken = MemoryCache.getToken(appName);
        // This degrade copy is what getLocalToken falls back to when the memory cache holds no
        // token.
        DegradeStorage.saveToken(mContext, appName, localToken);
        DegradeStorage.cleanup(mContext);
    }

    /**
     * 获取本地apdidToken
     *
     * @return token
     */
    @Override
    public String getLocalToken(String appName) {
        // Reads the memory cache first, then degrade storage. A token found in storage is put back
        // into the memory cache so later calls skip storage. A closed switch or any failure
        // returns an empty string.
        try {
            // The default 7 (binary 111) has bit 1 set, so 7 & 2 = 2 and the read goes ahead. A
            // value such as 5 (binary 101) gives 0, and the token is reported empty.
            int apdidProcess = GlobalConfig.getGlobalSwitchInt("mraas_apsec_main_apdid_switch", 7);
            if (((1 << 1) & apdidProcess) != 2) {
                return "";
            }
            String token = MemoryCache.getToken(appName);
            if (!StringUtils.isEmpty(token)) {
                return token;
            }
            String loadToken = DegradeStorage
                    .loadToken(UserIdStore.getInstance().context, appName);
            if (!StringUtils.isEmpty(loadToken)) {
                MemoryCache.setToken(appName, loadToken);
                return loadToken;
            }
        } catch (Throwable e) {
            Logger.log(LOG_TAG, e);
        }
        return "";
    }

    /**
     * Returns the stored degrade token if one exists. Otherwise it creates a new token, stores it
     * and returns it. On an exception it logs and returns the value read from storage.
     */
    public static String genDegradeToken(Context context, String appName) {
        String degradeToken = "";
        try {
            degradeToken = DegradeStorage.readDegradeToken(context, appName);
            if (StringUtils.isEmpty(degradeToken)) {
                // Seconds since the epoch, not milliseconds.
                long mCurrentTime = System.currentTimeMillis() / 1000;
                byte[] temp = new byte[31];
                byte[] saveEncryData = new byte[42];
                byte[] header = new byte[] { 0x03, 0x00 };
                // A UUID string has 36 characters. Its first 29 become bytes that follow the 2
                // header bytes, filling the 31 bytes of temp exactly.
                byte[] mTokenBytes = UUID.randomUUID().toString().substring(0, 29).getBytes();
                System.arraycopy(header, 0, temp, 0, header.length);
                System.arraycopy(mTokenBytes, 0, temp, header.length, 29);
                // AES加密后取前32字节密文
                byte[] encrypted = JNIBridge.aesEncryptByte(temp);
                byte[] mPrimeToken = new byte[] { 0x01 };
                byte[] mLastUpdate = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                        .putLong(mCurrentTime).array();
                byte[] mTokenEncryVersion = new byte[] { 0x02 };
                // Layout of the 42 bytes: byte 0 is 0x01, bytes 1 and 2 are the header, bytes 3 to
                // 34 are the first 32 cipher bytes, bytes 35 to 40 are the low 6 bytes of the
                // little-endian seconds, and byte 41 is 0x02, so 1+2+32+6+1 = 42. A cipher shorter
                // than 32 bytes makes arraycopy throw, and the catch handles it.
                System.arraycopy(mPrimeToken, 0, saveEncryData, 0, 1);
                System.arraycopy(header, 0, saveEncryData, 1, header.length);
                System.arraycopy(encrypted, 0, saveEncryData, 3, 32);
                System.arraycopy(mLastUpdate, 0, saveEncryData, 35, 6);
                System.arraycopy(mTokenEncryVersion, 0, saveEncryData, 41, 1);
                // 42 bytes encode to exactly 56 characters with no padding or line breaks.
                degradeToken = new String(Base64.encode(saveEncryData, Base64.NO_WRAP | Base64.URL_SAFE));
                // Persisted so that later calls return this same degrade token instead of a new
                // one.
                DegradeStorage.writeDegradeToken(context, appName, degradeToken);
            }
        } catch (Exception e) {
            Logger.log(LOG_TAG, e);
        }
        degradeToken.length();
        return degradeToken;
    }

    /**
     * Tries the memory cache first, then the stored model. A loaded model goes into the memory
     * cache even when its apdid is empty. Returns an empty string when neither source has an apdid
     * or on any error.
     */
    public static String getLocalApdid(Context context, String appName) {
        try {
            String memoryCache = MemoryCache.getApdid(appName);
            if (!StringUtils.isEmpty(memoryCache)) {
                return memoryCache;
            }
            ApdidModel model = LocalStorage.loadModel(context, appName);
            if (model != null) {
                MemoryCache.setModel(appName, model);
                String apdid = model.apdid;
                if (StringUtils.isNotEmpty(apdid)) {
                    return apdid;
                }
            } else {
                Logger.log(LOG_TAG, "read v4 storage model, update local memory cache failed.");
            }
        } catch (Throwable e) {
            Logger.log(LOG_TAG, e);
        }
        return "";
    }

    /**
     * Allows a background re-init when values are missing. getTokenResultFromCache passes false
     * and only reads.
     */
    public TokenResult getTokenResult(String appName) throws APSecException {
        return getTokenResult(appName, true);
    }

    @Override
    public TokenResult getTokenResultFromCache(String appName) throws APSecException {
        return getTokenResult(appName, false);
    }

    /**
     * Synchronized on the instance, as is the private baseInitToken it may call. The lock is
     * reentrant, so that nested call on the same thread does not block.
     */
    public synchronized TokenResult getTokenResult(String appName, boolean forceInit)
            throws APSecException {
        long currentTime = System.currentTimeMillis();
        TokenResult result = new TokenResult();
        try {
            // Same bit-1 gate as getLocalToken. When the bit is off, an empty TokenResult is
            // returned without logging or tracking.
            int apdidProcess = GlobalConfig.getGlobalSwitchInt("mraas_apsec_main_apdid_switch", 7);
            if (((1 << 1) & apdidProcess) != 2) {
                return result;
            }
            result.apdidToken = getInstance().getLocalToken(appName);
            result.clientKey = ClientKeyProvider.getClientKey(mContext);
            result.apdid = getLocalApdid(mContext, appName);
            // The re-init is asynchronous. This call still returns the values read above, and
            // refreshed values only reach later callers. recall=false keeps the background fetch
            // from triggering init again.
            // Like baseInitToken, the re-init runs only while the SDK is enabled and bit 0 of the
            // switch allows init.
            if (forceInit && UserIdStore.getInstance().isEnabled() && ((1 << 0) & apdidProcess) == 1
                    && (StringUtils.isEmpty(result.apdid)
                    || StringUtils.isEmpty(result.apdidToken)
                    || StringUtils.isEmpty(result.clientKey))) {
                Logger.log(LOG_TAG, "token in cache is null, recall init");
                try {
                    baseInitToken(appName, null, false, null, false);
                } catch (Exception e) {
                    Logger.log(LOG_TAG, "recall init error", e);
                }
            }
            // The umid token is filled only under needUmid and stays unset otherwise.
            if (GlobalConfig.getConfiguration(appName).needUmid) {
                result.umidToken = UmidProvider.getUmidToken(mContext);
            }
        } catch (Throwable e) {
            Logger.log(LOG_TAG, e);
        }
        Logger.log(LOG_TAG,
                new StringBuilder().append("apdidToken:  ").append(result.apdidToken).toString());
        Logger.log(LOG_TAG, new StringBuilder().append("apdid:       ").append(result.apdid).toString());
        Logger.log(LOG_TAG,
                new StringBuilder().append("clientKey:   ").append(result.clientKey).toString());
        Logger.log(LOG_TAG,
                new StringBuilder().append("umidToken:   ").append(result.umidToken).toString());
        // Elapsed time of this call. It covers the reads and the submission of any re-init, but
        // not the re-init itself.
        long value = System.currentTimeMillis() - currentTime;
        EventTracker.track("client_token", "object_time", String.valueOf(value));
        EventReporter.report(mContext.getPackageName(), result.apdidToken, result.umidToken);
        return result;
    }

    /**
     * Returns silently when the SDK is disabled or bit 0 of the switch is clear (7 & 1 = 1
     * passes). Otherwise it starts init with recall=true, so the follow-up token read may trigger
     * one more init.
     */
    public void baseInitToken(String appName, Map<String, String> info, boolean flag,
            InitResultListener listener) throws Exception {
        if (!UserIdStore.getInstance().isEnabled()) {
            return;
        }
        int apdidProcess = GlobalConfig.getGlobalSwitchInt("mraas_apsec_main_apdid_switch", 7);
        if (((1 << 0) & apdidProcess) != 1) {
            return;
        }
        baseInitToken(appName, info, flag, listener, true);
    }

    /**
     * Collects a fixed set of build and SDK values. The two app entries are added only when the
     * context is non-null.
     */
    @Override
    public Map<String, String> getSimpleDeviceInfo(Context context) {
        Map<String, String> deviceInfo = new HashMap<String, String>();
        // 基础信息
        deviceInfo.put("AE1", BuildInfo.getBrand());
        deviceInfo.put("AE5", BuildInfo.getFingerprint());
        deviceInfo.put("AE10", BuildInfo.getOsVersion());
        deviceInfo.put("AE12", BuildInfo.getSerial());
        // sdk信息
        deviceInfo.put("AA3", "APPSecuritySDK-ekyc");
        deviceInfo.put("AA4", "P8.0.0.20250107");
        // App相关
        if (context != null) {
            deviceInfo.put("AA2", AppInfo.getAppKey(context));
            deviceInfo.put("AA1", context.getPackageName());
        }
        deviceInfo.put("AE13", BuildInfo.getBuildId());
        return deviceInfo;
    }

    /**
     * Delegates to the collector updater with the caller's context rather than the cached one.
     */
    @Override
    public void updateCollecterCode(Context context, String collectCode) {
        CollectorConfigUpdater.update(context, collectCode);
    }

    /**
     * App name used by the no-argument getApdidToken and getTokenResult. While it is null, they
     * log a warning and return empty results.
     */
    public static volatile String cacheAppName;

    /**
     * Works on the calling thread only until the task is submitted. It throws for an app running
     * in the background, marks the app inited and copies the needed info entries into a new map,
     * which is the only map the worker reads.
     */
    private synchronized void baseInitToken(final String inAppName, final Map<String, String> info,
            final boolean forceInit, final InitResultListener listener, final boolean recall)
            throws Exception {
        Logger.log(LOG_TAG, "start init sec token -> APSecuritySdk");
        // An empty app name falls back to "public".
        String appName = (!StringUtils.isEmpty(inAppName) ? inAppName : "public");
        GlobalConfig.showConfiguration(appName);
        final FgBgService fgBgService = (FgBgService) ServiceManager.getService(appName,
                ServiceManager.TYPE_SERVICE_FGBG);
        if (fgBgService != null && fgBgService.isBackgroundRunning()) {
            throw new APSecException(APSecExceptionEnums.BACKGROUND_RUNNING);
        }
        final long currentTimeMillis = System.currentTimeMillis();
        // Set before the task runs, so isInited reports true while init may still be pending or
        // may fail.
        setInited(appName, true);
        String tid = MapSerializer.get(info, "tid");
        String inUtdid = MapSerializer.get(info, "utdid");
        String inUserId = MapSerializer.get(info, "userId");
        String encodeUmid = MapSerializer.get(info, "encodeUmid");
        String md5 = MapSerializer.get(info, "md5");
        String traceid = MapSerializer.get(info, "traceid");
        String reason = MapSerializer.get(info, "reason");
        String location = MapSerializer.get(info, "location");
        String appKeyClient = MapSerializer.get(info, "appKeyClient");
        String tempChannel = MapSerializer.get(info, "appchannel");
        MapSerializer.get(info, "rpcVersion");
        String utdid = StringUtils.isEmpty(inUtdid) ? UtdidProvider.getUtdid(mContext) : inUtdid;
        final Map<String, String> params = new HashMap<String, String>(8);
        params.put("utdid", utdid);
        params.put("tid", tid);
        params.put("userId", inUserId);
        params.put("appchannel", tempChannel);
        // rpcVersion is always put as an empty string here, whatever info held.
        params.put("rpcVersion", "");
        // appName is never empty after the fallback, so these two entries depend only on
        // appKeyClient being non-empty.
        if (StringUtils.isNotEmpty(appKeyClient) && StringUtils.isNotEmpty(appName)) {
            params.put("appName", appName);
            params.put("appKeyClient", appKeyClient);
        }
        params.put("encodeUmid", encodeUmid);
        params.put("md5", md5);
        params.put("traceid", traceid);
        params.put("reason", reason);
        params.put("location", location);
        final String appName2 = appName;
        TaskExecutor.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on the executor thread: init first, then a token read with recall. With
                // recall true, a value still missing can start one more init, and that init's own
                // read passes false, so the chain stops after one extra round.
                int ret = ApdidManager.getInstance().init(appName2, params, forceInit);
                TokenResult tokenResult = null;
                try {
                    tokenResult = getTokenResult(appName2, recall);
                } catch (APSecException e) {
                    e.printStackTrace();
                    e.getErrorCode();
                }
                Logger.log(LOG_TAG, "callback finished, apdid token :" + tokenResult.apdidToken);
                if (listener != null) {
                    if (StringUtils.isEmpty(tokenResult.apdidToken)) {
                        // When there is no server token, the listener gets a locally generated
                        // degrade token.
                        tokenResult.apdidToken = genDegradeToken(mContext, appName2);
                    }
                    // The code string is init's result: 0, 1 or 4.
                    listener.onResult(tokenResult != null, tokenResult, String.valueOf(ret));
                }
                Logger.log(LOG_TAG, "callback finished, return code:" + ret);
                // callback_time runs from the start of the call to the end of the background work.
                // ent_time below covers only the synchronous part.
                EventTracker.track("client_init", "callback_time",
                        String.valueOf(System.currentTimeMillis() - currentTimeMillis));
            }
        });
        Logger.log(LOG_TAG, "initToken finished, waiting for callback.");
        EventTracker.track("client_init", "ent_time",
                String.valueOf(System.currentTimeMillis() - currentTimeMillis));
    }

    /**
     * Reads the token for cacheAppName only and never triggers init.
     */
    public String getApdidToken() {
        String ret = "";
        if (cacheAppName == null) {
            Logger.warn("none_appname_APSecuritySdk",
                    "getApdidToken cachaAppName is null, call APSecuritySdk.init first");
            return ret;
        }
        try {
            ret = this.getLocalToken(cacheAppName);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("none_appname_APSecuritySdk", "getApdidToken error happened", e);
        }
        return ret;
    }

    /**
     * Uses the forcing variant, so missing values may start a background re-init for cacheAppName.
     */
    public synchronized TokenResult getTokenResult() {
        TokenResult tokenResult = new TokenResult();
        if (cacheAppName == null) {
            Logger.warn("none_appname_APSecuritySdk",
                    "getTokenResult cachaAppName is null, call APSecuritySdk.init first");
            return tokenResult;
        }
        try {
            tokenResult = getTokenResult(cacheAppName);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("none_appname_APSecuritySdk", "getTokenResult error happened", e);
        }
        return tokenResult;
    }
}
