package com.alipay.alipaysecuritysdk.api.legacy.service.impl;

import android.content.Context;

import com.alipay.alipaysecuritysdk.api.legacy.service.RPCService;
import com.alipay.alipaysecuritysdk.api.legacy.service.ServiceManager;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.BehaviorRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.BehaviorResult;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigResult;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcResponse;

import java.util.Map;

/**
 * The RPC service of an app inited with an external-net class. The app's configuration names the
 * app in place of a gateway, so each init names the app; the init and the calls after it are
 * handed on to the host's external-net service registered for that app (an RPCService that knows
 * its own gateway). Without one, the calls give null.
 */
public class ExNetRPCServiceImpl implements RPCService {
    /**
     * Each init picks its own delegate, so the three report kinds may reach different services, or
     * one of them none.
     */
    private RPCService mDataService = null;
    private RPCService mConfigService = null;
    private RPCService mBehaviorService = null;

    /**
     * Null when the host registered no external-net service under appName. The cast fails if what
     * it registered is not an RPCService.
     */
    private static RPCService exNetService(String appName) {
        return (RPCService) ServiceManager.getService(appName, ServiceManager.TYPE_SERVICE_EXTERNAL_NET);
    }

    @Override
    public void initDataReportService(Context context, String appName, Map<String, String> headers) {
        // Looked up again on every init, so a later init replaces the delegate, and one that finds
        // no service sets it back to null.
        mDataService = exNetService(appName);
        if (mDataService != null) {
            mDataService.initDataReportService(context, appName, headers);
        }
    }

    @Override
    public void initConfigReportService(Context context, String appName, Map<String, String> headers) {
        mConfigService = exNetService(appName);
        if (mConfigService != null) {
            mConfigService.initConfigReportService(context, appName, headers);
        }
    }

    @Override
    public void initBehaviorReportService(Context context, String appName, Map<String, String> headers) {
        mBehaviorService = exNetService(appName);
        if (mBehaviorService != null) {
            mBehaviorService.initBehaviorReportService(context, appName, headers);
        }
    }

    @Override
    public DeviceRpcResponse updateStaticData(DeviceRpcRequest request) {
        // Before initDataReportService, or after it found no service, this gives null instead of a
        // response, so callers must check.
        return mDataService == null ? null : mDataService.updateStaticData(request);
    }

    @Override
    public DeviceConfigResult updateConfigData(DeviceConfigRequest request) throws Exception {
        // updateConfigData and updateSecInfoData both use the delegate that
        // initConfigReportService set.
        return mConfigService == null ? null : mConfigService.updateConfigData(request);
    }

    @Override
    public DeviceConfigResult updateSecInfoData(DeviceConfigRequest request) throws Exception {
        return mConfigService == null ? null : mConfigService.updateSecInfoData(request);
    }

    @Override
    public BehaviorResult uploadBehaviorData(BehaviorRequest request) throws Exception {
        return mBehaviorService == null ? null : mBehaviorService.uploadBehaviorData(request);
    }
}
