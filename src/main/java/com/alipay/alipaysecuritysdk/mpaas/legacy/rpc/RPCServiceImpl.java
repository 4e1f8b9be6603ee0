/*
 * Sends device static data, config and security-info requests, and behavior uploads to RPC gateway
 * proxies, so that each blocking remote call becomes a bounded wait on the caller's thread. An
 * init method must run before its matching public call; until then the proxy field is null, and
 * the call returns a conversion of null without sending anything. Each public call converts the
 * API model to a wire model with ConvertUtil, runs the proxy call on that service's executor, and
 * converts the wire result back. The gateway URL saved by initConfigReportService later decides
 * which of two config RPCs updateConfigData uses.
 */
package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.alipay.alipaysecuritysdk.api.legacy.service.ConfigService;
import com.alipay.alipaysecuritysdk.api.legacy.service.RPCService;
import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.BehaviorRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.BehaviorResult;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigResult;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcResponse;
import com.alipay.alipaysecuritysdk.modules.y.StringUtils;
import com.alipay.alipaysecuritysdk.modules.rpc.AndroidRpcClient;
import com.alipay.alipaysecuritysdk.modules.rpc.RpcClient;
import com.alipay.alipaysecuritysdk.modules.rpc.RpcConfig;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.BehaviorPbRequestPB;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.BehaviorPbResultPB;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.EdgeConfigRequest;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.EdgeConfigResult;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.ReportRequest;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.ReportResult;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.service.AliyunEdgeConfigService;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.service.BehaviorReportPbService;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.service.DataReportService;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.service.DeviceDataReportService;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.service.DeviceDataReportServiceV2;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.tool.ConvertUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Each init method builds its own RPC proxy and executor, but all of them share one RpcClient,
 * created by whichever init runs first with its Context. Every public call waits on a latch for a
 * worker thread and then returns the result that the worker wrote for that call.
 */
public class RPCServiceImpl implements RPCService{
    /**
     * Created by the first init method to run, using that call's Context; later init calls reuse
     * it and ignore their own Context.
     */
    private RpcClient mRpcClient = null;
    /**
     * Holds either the V2 or the plain device report proxy, depending on the operationType header
     * given to initDataReportService.
     */
    private DataReportService mDeviceFingerPrintService = null;
    /**
     * Old-style config proxy, used by updateConfigData and updateSecInfoData; it also acts as the
     * readiness check for updateConfigDataNewRpc.
     */
    private DeviceDataReportService mEdgeConfigService = null;
    private AliyunEdgeConfigService mEdgeConfigServiceNewRpc = null;
    private BehaviorReportPbService mBehaviorService = null;

    /**
     * 600 * 1000 ms is ten minutes, the longest wait of any call here.
     */
    private static final int DATA_UPDATE_TIMEOUT = 600 * 1000;
    private static final int CONFIG_UPDATE_TIMEOUT = 4 * 1000;
    private static final int BEHAVIOR_TIMEOUT = 4 * 1000;

    /**
     * A single thread, so static data reports run one at a time, in the order they were submitted.
     */
    private ExecutorService mDFPThreadExecutor = null;
    /**
     * Up to four config or security-info requests can run at once on this pool.
     */
    private ExecutorService mEdgeConfigExecutor = null;
    private ExecutorService mBehaviorExecutor = null;

    /**
     * Holds the rewritten gateway URL, so a URL ending in SAAS_GW_END is stored here ending in
     * SAAS_GW_CONFIG_END.
     */
    private String mGwUrl = null;
    private static final String SAAS_GW_CONFIG_END = "/queryConfig";
    private static final String SAAS_GW_END = "/mgw2.htm";

    @Override
    public void initDataReportService(Context context, String strServerUrl, Map<String, String> headers){
        RpcConfig rpcConfig = new RpcConfig();
        rpcConfig.gwUrl = strServerUrl;

        // Each map entry becomes one header; a null map gives an empty header list rather than a
        // null one.
        List<Header> headerList = new ArrayList<Header>();
        if (headers != null){
            for (Map.Entry<String, String> entry : headers.entrySet()){
                BasicHeader header = new BasicHeader(entry.getKey(), entry.getValue());
                headerList.add(header);
            }
        }

        rpcConfig.headers = headerList;

        if (mRpcClient == null){
            mRpcClient = new AndroidRpcClient(context);
        }

        String operationType = null;
        if(headers != null) {
            operationType = headers.get("operationType");
        }

        // Only this exact operationType selects the V2 proxy, and a matching call replaces any
        // proxy already set.
        if (StringUtils.isNotBlank(operationType) && StringUtils.equals(operationType,"com.alipay.tscentercore.device.report")) {
            mDeviceFingerPrintService = mRpcClient.getRpcProxy(DeviceDataReportServiceV2.class,rpcConfig);
        }

        // Without the V2 match, a proxy set by an earlier call is kept, so later calls cannot
        // change its RpcConfig.
        if (mDeviceFingerPrintService == null){
            mDeviceFingerPrintService = mRpcClient.getRpcProxy(DeviceDataReportService.class,rpcConfig);
        }
        // The executor is created once and reused by every later init call.
        if (mDFPThreadExecutor == null){
            mDFPThreadExecutor = Executors.newSingleThreadExecutor();
        }
    }

    private String getConfigUrl(String strServerUrl) {
        if (strServerUrl != null) {
            if (strServerUrl.endsWith(SAAS_GW_END)) {
                int end = strServerUrl.indexOf(SAAS_GW_END);
                if (end != -1 && end <= strServerUrl.length()) {
                    // indexOf finds the first occurrence, so in "a/mgw2.htm/mgw2.htm" the cut is
                    // at the first one, and the result is "a/queryConfig".
                    strServerUrl = strServerUrl.substring(0, end) + SAAS_GW_CONFIG_END;
                }
            }
        }
        return strServerUrl;
    }

    @Override
    public void initConfigReportService(Context context, String strServerUrl, Map<String, String> headers){
        RpcConfig rpcConfig = new RpcConfig();
        // The proxies are built for the config endpoint, not for the URL as given.
        rpcConfig.gwUrl = getConfigUrl(strServerUrl);

        List<Header> headerList = new ArrayList<Header>();
        if (headers != null){
            for (Map.Entry<String, String> entry : headers.entrySet()){
                BasicHeader header = new BasicHeader(entry.getKey(), entry.getValue());
                headerList.add(header);
            }
        }

        rpcConfig.headers = headerList;

        if (mRpcClient == null){
            mRpcClient = new AndroidRpcClient(context);
        }

        // updateConfigData tests this stored value. A URL that ends in "/mgw2.htm" is stored
        // ending in "/queryConfig", so it always takes the new RPC path.
        mGwUrl = getConfigUrl(strServerUrl);
        // Unlike the data and behavior proxies, both config proxies are rebuilt on every call, so
        // the most recent headers and URL win.
        mEdgeConfigServiceNewRpc = mRpcClient.getRpcProxy(AliyunEdgeConfigService.class,rpcConfig);
        mEdgeConfigService = mRpcClient.getRpcProxy(DeviceDataReportService.class,rpcConfig);
        // The pool is made only on the first call, but the proxies above are always replaced.
        if (mEdgeConfigExecutor == null){
            mEdgeConfigExecutor = Executors.newScheduledThreadPool(4);
        }
    }

    @Override
    public void initBehaviorReportService(Context context, String strServerUrl, Map<String, String> headers){
        RpcConfig rpcConfig = new RpcConfig();
        rpcConfig.gwUrl = strServerUrl;

        List<Header> headerList = new ArrayList<Header>();
        if (headers != null){
            for (Map.Entry<String, String> entry : headers.entrySet()){
                BasicHeader header = new BasicHeader(entry.getKey(), entry.getValue());
                headerList.add(header);
            }
        }

        rpcConfig.headers = headerList;

        if (mRpcClient == null){
            mRpcClient = new AndroidRpcClient(context);
        }
        // Only the first call builds the behavior proxy; later calls leave its URL and headers as
        // they were.
        if (mBehaviorService == null){
            mBehaviorService = mRpcClient.getRpcProxy(BehaviorReportPbService.class,rpcConfig);
        }
        if (mBehaviorExecutor == null) {
            mBehaviorExecutor = Executors.newSingleThreadExecutor();
        }
    }

    @Override
    public DeviceRpcResponse updateStaticData(DeviceRpcRequest deviceRpcRequest){
        // The latch is released only after the result slot has been written. The caller then
        // reads the slot after await returns or times out.
        final CountDownLatch updateStaticDataCountDown = new CountDownLatch(1);
        // The request is converted on the caller's thread, before any check that the service was
        // initialised.
        final ReportRequest reportRequest = ConvertUtil.convertFrom(deviceRpcRequest);
        // Each call has its own result slot. If initDataReportService was never called, or the
        // wait times out, no result arrives and null is returned.
        final ReportResult[] reportResult = new ReportResult[1];
        if (mDeviceFingerPrintService != null){
            mDFPThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        reportResult[0] = mDeviceFingerPrintService.reportStaticData(reportRequest);
                    }catch (Throwable e){
                        reportResult[0] = new ReportResult();
                        reportResult[0].success = false;
                        reportResult[0].resultCode = "update static data error:" + e.getMessage();
                        Log.e("apdid", "", e);
                    }
                    // countDown runs after either branch, so the caller never waits the full
                    // timeout because of a failed request.
                    updateStaticDataCountDown.countDown();
                }
            });

            try {
                // An interrupt ends the wait early; whatever is in the slot at that moment,
                // possibly null, is converted and returned.
                updateStaticDataCountDown.await(DATA_UPDATE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ConvertUtil.convertFrom(reportResult[0]);
    }

    /**
     * This returns the Base64 text of the MD5 digest of the input, with no line breaks. Null or
     * empty input, and any digest failure, return null.
     */
    private static String encode(byte[] plain) {
        try {
            if (plain != null && plain.length != 0) {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                messageDigest.update(plain);
                byte[] digest = messageDigest.digest();
                return Base64.encodeToString(digest, Base64.NO_WRAP);
            }
        } catch (Exception ignored) {
            ;
        }

        return null;
    }

    @Override
    public DeviceConfigResult updateConfigData(DeviceConfigRequest deviceConfigRequest) throws Exception {
        // The gateway is matched by the MD5 digest of its URL, not by the URL text. Any gateway
        // ending in SAAS_GW_CONFIG_END also takes the new RPC path. Without a gateway URL, no
        // result arrives and null is returned, as the other calls do.
        if (mGwUrl == null || mGwUrl.isEmpty()) {
            return null;
        }
        // mGwUrl is non-empty at this point, so encode gets at least one byte.
        String md5 = encode(mGwUrl.getBytes());
        // 指定网关（按MD5匹配）或 SaaS 配置地址使用新的rpc接口
        if (md5.equals("kCAHNooUK5smeEzfVXTIag==") || md5.equals("mM/cFixlr6pkW0+ANPYRxA==") ||
                md5.equals("KSDozBvE/O3LqDbx7pjegg==") || md5.equals("W1LwZs3XyWNmIGbrb9Is4Q==")
                || md5.equals("cz6lLGE9myqNnDj1CFXwxQ==") || mGwUrl.endsWith(SAAS_GW_CONFIG_END)) {
            // The new RPC path has its own fixed timeout and ignores the configurable one used
            // below.
            return updateConfigDataNewRpc(deviceConfigRequest);
        } else {
            // This branch is the old config path: the same latch-and-slot pattern as
            // updateStaticData, but run on the config pool.
            final CountDownLatch updateStaticDataCountDown = new CountDownLatch(1);
            final ReportRequest configRequest = ConvertUtil.convertConfigRequest(deviceConfigRequest);
            final ReportResult[] configResult = new ReportResult[1];
            if (mEdgeConfigService != null) {
                mEdgeConfigExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            configResult[0] = mEdgeConfigService.reportStaticData(configRequest);
                        } catch (Throwable e) {
                            configResult[0] = new ReportResult();
                            configResult[0].success = false;
                            configResult[0].resultCode = "update config data error:" + e.getMessage();
                            Log.e("apdid", "", e);
                        }
                        updateStaticDataCountDown.countDown();
                    }
                });
                // The wait defaults to 4 000 ms unless a config service supplies a different
                // value.
                int timeout = CONFIG_UPDATE_TIMEOUT;
                ConfigService configService = (ConfigService) ServiceManager.getService("", ServiceManager.TYPE_SERVICE_CONFIG);
                if (configService != null) {
                    int configTimeout = CONFIG_UPDATE_TIMEOUT;
                    try {
                        // A missing or non-numeric value makes parseInt throw, which is swallowed,
                        // so the default 4 000 ms stays in place.
                        String strTimeout = configService.getConfig("configUpdateTimeout");
                        configTimeout = Integer.parseInt(strTimeout);
                    } catch (Exception e) {
                        ;
                    }
                    // Zero falls back to the default; "2500" gives 2 500 ms. A negative value
                    // makes await return at once, so a result that has not yet arrived is returned
                    // as null.
                    timeout = (configTimeout != 0) ? configTimeout : timeout;
                }
                try {
                    updateStaticDataCountDown.await(timeout, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // On timeout the worker keeps running on the pool, but its later write goes to this
            // call's slot only.
            return ConvertUtil.convertConfigResult(configResult[0]);
        }
    }

    @Override
    public DeviceConfigResult updateSecInfoData(DeviceConfigRequest deviceConfigRequest) throws Exception  {
        final CountDownLatch updateStaticDataCountDown = new CountDownLatch(1);
        // Same flow as the old config path, but the request is built with convertSecInfoRequest
        // and there is no new-RPC branch.
        final ReportRequest configRequest = ConvertUtil.convertSecInfoRequest(deviceConfigRequest);
        final ReportResult[] configResult = new ReportResult[1];
        if (mEdgeConfigService != null){
            mEdgeConfigExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        configResult[0] = mEdgeConfigService.reportStaticData(configRequest);
                    }catch (Throwable e){
                        configResult[0] = new ReportResult();
                        configResult[0].success = false;
                        configResult[0].resultCode = "update config data error:" + e.getMessage();
                        Log.e("apdid", "", e);
                    }
                    updateStaticDataCountDown.countDown();
                }
            });
            // The timeout comes from the same "configUpdateTimeout" key and follows the same
            // fallback rules as updateConfigData.
            int timeout = CONFIG_UPDATE_TIMEOUT;
            ConfigService configService = (ConfigService)ServiceManager.getService("", ServiceManager.TYPE_SERVICE_CONFIG);
            if (configService != null){
                int configTimeout = CONFIG_UPDATE_TIMEOUT;
                try {
                    String strTimeout = configService.getConfig("configUpdateTimeout");
                    configTimeout = Integer.parseInt(strTimeout);
                }catch (Exception e){
                    ;
                }
                timeout = (configTimeout != 0) ? configTimeout: timeout;
            }
            try {
                updateStaticDataCountDown.await(timeout, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ConvertUtil.convertConfigResult(configResult[0]);
    }

    /**
     * Calls getEdgeConfig on the new proxy and converts its EdgeConfigResult through
     * convertConfigResultNewRpc. The timeout is a fixed CONFIG_UPDATE_TIMEOUT that config cannot
     * change.
     */
    private DeviceConfigResult updateConfigDataNewRpc(DeviceConfigRequest deviceConfigRequest) throws Exception {
        final CountDownLatch updateStaticDataCountDown = new CountDownLatch(1);
        final EdgeConfigRequest configRequest = ConvertUtil.convertConfigRequestNewRpc(deviceConfigRequest);
        final EdgeConfigResult[] configResultNewRpc = new EdgeConfigResult[1];
        // This checks the old proxy, but initConfigReportService assigns both proxies in the same
        // call, so they are set together.
        if (mEdgeConfigService != null){
            mEdgeConfigExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        configResultNewRpc[0] = mEdgeConfigServiceNewRpc.getEdgeConfig(configRequest);
                    }catch (Throwable e){
                        configResultNewRpc[0] = new EdgeConfigResult();
                        configResultNewRpc[0].success = false;
                        // The failure text has the same prefix as the old config path, so the two
                        // paths' errors look the same to callers.
                        configResultNewRpc[0].resultCode = "update config data error:" + e.getMessage();
                        Log.e("apdid", "", e);
                    }
                    updateStaticDataCountDown.countDown();
                }
            });
            try {
                updateStaticDataCountDown.await(CONFIG_UPDATE_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return ConvertUtil.convertConfigResultNewRpc(configResultNewRpc[0]);
    }

    @Override
    public BehaviorResult uploadBehaviorData(BehaviorRequest behaviorRequest) throws Exception  {
        final CountDownLatch updateStaticDataCountDown = new CountDownLatch(1);
        // The conversion runs even if the behavior service was never set up.
        final BehaviorPbRequestPB behaviorPbRequest = ConvertUtil.convertBehaviorRequest(behaviorRequest);
        // If initBehaviorReportService was never called, nothing is uploaded and null is returned.
        final BehaviorPbResultPB[] behaviorResult = new BehaviorPbResultPB[1];
        if (mBehaviorService != null){
            mBehaviorExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the single behavior thread, so a slow upload delays every upload
                        // queued after it.
                        behaviorResult[0] = mBehaviorService.upload(behaviorPbRequest);
                    }catch (Throwable e){
                        behaviorResult[0] = new BehaviorPbResultPB();
                        behaviorResult[0].success = false;
                        behaviorResult[0].resultCode = "upload behavior data error:" + e.getMessage();
                        // Failures are logged under this tag, which differs from the "apdid" tag
                        // used by the other calls.
                        Log.e("begavior-upload", "", e);
                    }
                    updateStaticDataCountDown.countDown();
                }
            });
            // This waits up to 4 000 ms. A slower upload keeps running on the single behavior
            // thread, and its later result lands in this call's slot only, so null is returned.
            try {
                updateStaticDataCountDown.await(BEHAVIOR_TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A null slot, from a missing service, a timeout or an interrupt, is passed to
        // convertBehaviorResult as is.
        return ConvertUtil.convertBehaviorResult(behaviorResult[0]);
    }


}
