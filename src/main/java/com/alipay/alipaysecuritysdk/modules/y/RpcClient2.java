package com.alipay.alipaysecuritysdk.modules.y;

import android.content.Context;

import com.alipay.alipaysecuritysdk.api.legacy.service.RPCService;
import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcResponse;
import com.alipay.alipaysecuritysdk.common.legacy.config.Configuration;
import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a device-data report of an app through its RPC service to its gateway (the app's
 * configuration's, else the "public" one), with the configuration's tags as headers. Null when
 * the app has no service or gateway.
 */
public class RpcClient2 {
    /**
     * The version prepareRequest puts on a request that has none of its own.
     */
    public static final String RPC_VERSION = "2";

    public static DeviceRpcResponse sendRequest(Context context, String appName, DeviceRpcRequest request) {
        RPCService rpcService = (RPCService) ServiceManager.getService(appName, ServiceManager.TYPE_SERVICE_RPC);
        String gateway = Configuration.gatewayOf(appName);
        // Checked before any header work, so a missing service or gateway costs only a log line
        // and callers get null rather than an exception.
        if (rpcService == null || StringUtils.isEmpty(gateway)) {
            Logger.warn("SEC_SDK-apdid", "no rpc service or gateway for " + appName);
            return null;
        }
        Map<String, String> headers = new HashMap<String, String>();
        Configuration configuration = GlobalConfig.getConfiguration(appName);
        // No configuration only means no tag headers; the report still goes out.
        if (configuration != null) {
            headers.putAll(configuration.tags);
        }
        // The service is pointed at the gateway with its headers before updateStaticData sends the
        // report, so this call must come first.
        rpcService.initDataReportService(context, gateway, headers);
        return rpcService.updateStaticData(request);
    }

    /** Fills what every report carries: the RPC version and a data map. */
    public static void prepareRequest(DeviceRpcRequest request) {
        // Only fills gaps: a version or data map the caller already set is kept.
        if (StringUtils.isEmpty(request.rpcVersion)) {
            request.setRpcVersion(RPC_VERSION);
        }
        if (request.dataMap == null) {
            request.setDataMap(new HashMap<String, String>());
        }
    }
}
