package com.alipay.deviceid.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.config.Configuration;
import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.common.legacy.config.Locale;
import com.alipay.alipaysecuritysdk.face.legacy.APDID;
import com.alipay.alipaysecuritysdk.face.legacy.APSecuritySdk;
import com.alipay.alipaysecuritysdk.modules.util.DeviceIdProvider;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.StringUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Client for Android Deviceid Plugin SDK.
 *
 */
public class APDeviceTokenClient {
    /***
     * 回调处理时的处理结果类型
     * 正常结果
     */
    public static final  int STATUS_OK = 0;
    /***
     * 未知结果
     */
    public static final int STATUS_UNKNOWD = 1;
    /**
     * appName为空
     */
    public static final int STATUS_APPNAME_EMPTY = 2;
    /**
     * appKeyclient为空
     */
    public static final int STATUS_APPKEYCLIENT_EMPTY = 3;
    /***
     * 依赖模块找不到
     */
    public static final int STATUS_MODULE_NOT_FOUND = 4;
    
    /**
     * One process-wide instance; created lazily in getInstance and never replaced, so later
     * contexts are ignored.
     */
    private static volatile APDeviceTokenClient deviceTokenClientInstance;
    
    /**
     * Remembered from the last initToken call that passed both checks; getTokenResult reuses it to
     * re-run init when no token is available.
     */
    private  static String appKeyClientCache = "";
    
    private static String appNameCache = "";

    /**
     * Passed as the biz token to APSecuritySdk.init, which refuses a blank one.
     */
    private static String DEEPSEC_BIZ_TOKEN = "YOUR_BIZ_TOKEN";
    
    public static class TokenResult {
        public String apdid;
        
        public String clientKey;
        
        public String apdidToken;
        
    }
    
    private static String randomStr = "";
    
    /**
     * The interface should be implemented to receive callback
     *
     */
    public interface InitResultListener {
        /**
         * callback with the result of init or update
         *
         * @param apdidToken token of APDID
         * @param status     call status of init method
         */
        void onResult(String apdidToken, int status);
    }
    
    /**
     * application context
     */
    private Context context = null;
    
    private AtomicBoolean isRepInitializing = new AtomicBoolean(false);

    /**
     * The context is held for the lifetime of the singleton and handed to APSecuritySdk.init on
     * first initToken.
     */
    private APDeviceTokenClient(Context context) {
        if (null == context) {
            throw new IllegalArgumentException("DeviceTokenClient initialization error: context is null.");
        }
        this.context = context;
    }

    /**
     * configuration for sdk
     * @param appName appName
     * @param configuration gateway address and locale configuration
     */
    public void setConfiguration(String appName, com.alipay.alipaysecuritysdk.common.legacy.config.Configuration configuration) {
        // Dereferences configuration before delegating, so a null configuration throws
        // NullPointerException here.
        Logger.log("SEC_SDK-sdk", "set local: " + configuration.locale + ", gateway:" + configuration.gateway + ", env:" + configuration.envMode);
        GlobalConfig.setConfiguration(appName, configuration);
    }
    
    public static final int ENVIRONMENT_ONLINE = 0;
    public static final int ENVIRONMENT_DAILY = 1;
    public static final int ENVIRONMENT_PRE = 2;
    public static final int ENVIRONMENT_SIT = 3;
    public static final int ENVIRONMENT_AAA = 4;
    
    /**
     * config current environment
     *
     * @param main_environment ENVIRONMENT_DAILY means daily service,ENVIRONMENT_ONLINE means online service
     *                         the default environment is ENVIRONMENT_ONLINE
     */
    public static void setEnvConfig(int main_environment) {
        // The public ENVIRONMENT_* values are not passed through as-is: DAILY maps to 3, PRE to 1,
        // SIT to 2, AAA to 4. Unknown values fall back to the ONLINE mapping, 0.
        switch (main_environment) {
            case ENVIRONMENT_ONLINE:
                APSecuritySdk.getInstance().setConfiguration(Locale.China, 0);
                break;
            case ENVIRONMENT_DAILY:
                APSecuritySdk.getInstance().setConfiguration(Locale.China, 3);
                break;
            case ENVIRONMENT_PRE:
                APSecuritySdk.getInstance().setConfiguration(Locale.China, 1);
                break;
            case ENVIRONMENT_SIT:
                APSecuritySdk.getInstance().setConfiguration(Locale.China, 2);
                break;
            case ENVIRONMENT_AAA:
                APSecuritySdk.getInstance().setConfiguration(Locale.China, 4);
                break;
                default:
                    APSecuritySdk.getInstance().setConfiguration(Locale.China, 0);
                    break;
        }
    }
    
    /**
     * set online gateway address
     * @param address online gateway address
     */
    public static void setGatewayAddress(String address) {
        // Always uses mode 0, the same value ENVIRONMENT_ONLINE maps to, so this only sets the
        // online gateway.
        APSecuritySdk.getInstance().setConfiguration(
                Configuration.createConfiguration(address, 0));
    }

    
    /**
     * Get an instance of the APDeviceTokenClient.
     *
     * @param context the application context
     * @return return the instance of APDeviceTokenClient
     */
    public static APDeviceTokenClient getInstance(Context context) {
        // Double-checked locking on a volatile field, so no thread sees a partly built instance.
        if (deviceTokenClientInstance == null) {
            synchronized (APDeviceTokenClient.class) {
                if (deviceTokenClientInstance == null) {
                    deviceTokenClientInstance = new APDeviceTokenClient(context);
                }
            }
        }
        return deviceTokenClientInstance;
    }
    
    /**
     * initialize DeviceTokenClient instance
     *
     * @param appName      appname
     * @param appKeyClient the appkeyClient
     */
    public void initToken(String appName,
                          String appKeyClient,
                          InitResultListener listener) {
        initToken(appName, appKeyClient, null, false, listener);
    }
    
    /**
     * increment initialize DeviceTokenClient instance
     *
     * @param appName      appname
     * @param appKeyClient the appkeyClient
     * @param extend       extra info, md5 and traceid are passed on
     */
    public void initToken(String appName,
                          String appKeyClient,
                          Map<String,String> extend,
                          InitResultListener listener) {
        initToken(appName, appKeyClient, extend, false, listener);
    }

    /**
     * Increment update to DeviceTokenClient function.
     *
     * @param appName
     *            appName
     */
    public void updateToken(String appName,
                            String appKeyClient,
                            Map<String,String> extend,
                            InitResultListener listener){
        initToken(appName,appKeyClient,extend,true,listener);
    }

    /**
     * Shared path for init and update. Callers learn the outcome only through listener, which may
     * be null; it fires once per call with either a token or an error status.
     */
    private void initToken(String appName,
                           String appKeyClient,
                           Map<String,String> extend,
                           boolean isUpdate,
                           InitResultListener listener) {
        // SDK setup runs before argument checks, once for each non-empty appName; if init throws,
        // the next call retries it. Setup failures are swallowed and only printed.
        try {
            if (StringUtils.isNotEmpty(appName) && !APSecuritySdk.getInstance().hasInited(appName)) {
                String bizToken = DEEPSEC_BIZ_TOKEN;
                // "zorro" selects the FinTech locale; all other names use the China locale.
                if (StringUtils.isEqual(appName, "zorro")) {
                    bizToken = DEEPSEC_BIZ_TOKEN;
                    APSecuritySdk.getInstance().setConfiguration(appName, Locale.FinTech, 0);
                } else {
                    APSecuritySdk.getInstance().setConfiguration(appName, Locale.China, 0);
                }
                APSecuritySdk.getInstance().init(context, appName, bizToken);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }

        // Validation happens before the caches are written, so a rejected call keeps the previous
        // appName and key cached.
        if (StringUtils.isEmpty(appName) ) {
            if (null != listener) {
                listener.onResult("", STATUS_APPNAME_EMPTY);
            }
            return;
        }

        if (StringUtils.isEmpty(appKeyClient)) {
            if (null != listener) {
                listener.onResult("", STATUS_APPKEYCLIENT_EMPTY);
            }
            return;
        }
        
        appKeyClientCache = appKeyClient;
        appNameCache = appName;

        Map<String, String> data = new HashMap<String, String>();
        data.put("appKeyClient", appKeyClient);
        data.put("appchannel","openapi");
        // md5 and traceid are sent only when extend is non-empty, and then always both, with
        // missing values sent as "".
        if(extend != null && extend.size()>0){
            String md5 = extend.get("md5");
            String traceId = extend.get("traceid");
            data.put("md5",md5==null?"":md5);
            data.put("traceid",traceId==null?"":traceId);
        }
        
        try {
            if (isUpdate) {
                APDID.updateToken(appName,
                        data, new com.alipay.alipaysecuritysdk.common.legacy.model.InitResultListener() {
                            @Override
                            public void onResult(Boolean result, com.alipay.alipaysecuritysdk.common.legacy.model.TokenResult tokenResult, String errorMsg) {
                                if (null == listener) {
                                    return;
                                }
                                // result is a Boolean and is unboxed here, so a null result would
                                // throw inside the callback.
                                if(result){
                                    listener.onResult(tokenResult.apdidToken,STATUS_OK);
                                }else {
                                    Logger.log("SEC_SDK-apdid","init apdid failed " + errorMsg);
                                    listener.onResult("",STATUS_UNKNOWD);
                                }
                            }
                        });
            } else {
                APDID.initToken(appName,
                        data, new com.alipay.alipaysecuritysdk.common.legacy.model.InitResultListener() {
                            @Override
                            public void onResult(Boolean result, com.alipay.alipaysecuritysdk.common.legacy.model.TokenResult tokenResult, String errorMsg) {
                                if (null == listener) {
                                    return;
                                }
                                if(result){
                                    listener.onResult(tokenResult.apdidToken,STATUS_OK);
                                }else {
                                    Logger.log("SEC_SDK-apdid","init apdid failed " + errorMsg);
                                    listener.onResult("",STATUS_UNKNOWD);
                                }
                            }
                        });
            }
        }catch (Exception exception){
            //模块没有找到
            if(null != listener){
                // Any exception thrown synchronously by APDID is reported as a missing module,
                // whatever its actual cause.
                listener.onResult("",STATUS_MODULE_NOT_FOUND);
            }
        }
        
    }
    
    
    /**
     * do the last token result.
     *
     * @return return the result of the latest token info which have been used to init or update
     * RETURN
     * tokenResult object of token info
     */
    public TokenResult getTokenResult() {
        return getTokenResult(appNameCache);
    }
    
    /**
     * do the last token result.
     *
     * @return return the result of the latest token info which have been used to init or update
     * RETURN
     * tokenResult object of token info
     */
    public TokenResult getTokenResult(String appName) {
        // All fields start as "", so callers get empty strings rather than null even when lookup
        // fails. apdid and clientKey are never filled.
        TokenResult tokenResult = new TokenResult();

        tokenResult.apdid = "";
        tokenResult.clientKey = "";
        tokenResult.apdidToken = "";

        //get token
        try{
            // A null result or a lookup error leaves apdidToken as "".
            tokenResult.apdidToken = APDID.getTokenResult(appName).apdidToken;
        }catch (Exception exception){
            exception.printStackTrace();
        }
        
        if (tokenResult.apdidToken != null && !"".equals(tokenResult.apdidToken)) {
            Logger.log("SEC_SDK-apdid", "gettoken " + appNameCache);
            return tokenResult;
        }
        //maybe reinit ok.
        if (appNameCache == null || appKeyClientCache == null || "".equals(appNameCache) || "".equals(appKeyClientCache)) {
            tokenResult.apdidToken = "";
        } else {
            initToken(appNameCache, appKeyClientCache, new InitResultListener() {
                @Override
                public void onResult(String taskId, int status) {
                
                }
            });
        }
        return tokenResult;
    }

    /**
     * get the exact device id
     *
     * @param context[in] application context
     * @return exceptionalID
     */
    public String getExactID(Context context) {
        // Null context gives null, while a provider failure gives "", so callers can tell the two
        // cases apart.
        if (null == context) {
            return null;
        }
        String exID = null;
        try {
            exID = DeviceIdProvider.getDeviceId(context);
        }catch (Throwable exception){
            exID = "";
        }
        return exID;
    }
    
}
