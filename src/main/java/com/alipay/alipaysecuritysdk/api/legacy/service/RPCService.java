/*
 * Declares the SDK's calls to the token gateway. The three init methods each set the URL and
 * headers for one kind of call, and the four remaining methods send device data, config,
 * security-info and behaviour requests. ServiceManager creates the implementation from a class
 * name.
 */
package com.alipay.alipaysecuritysdk.api.legacy.service;

import android.content.Context;

import com.alipay.alipaysecuritysdk.api.legacy.service.model.BehaviorRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.BehaviorResult;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigResult;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcResponse;

import java.util.Map;

/**
 * The calls to the token gateway: each init names the gateway URL and headers of a kind of call.
 */
public interface RPCService {
    void initDataReportService(Context context, String url, Map<String, String> headers);

    void initConfigReportService(Context context, String url, Map<String, String> headers);

    void initBehaviorReportService(Context context, String url, Map<String, String> headers);

    /**
     * Unlike the three calls below it, this one declares no checked exception, so a failure has to
     * come back in the response or as an unchecked exception.
     */
    DeviceRpcResponse updateStaticData(DeviceRpcRequest request);

    DeviceConfigResult updateConfigData(DeviceConfigRequest request) throws Exception;

    DeviceConfigResult updateSecInfoData(DeviceConfigRequest request) throws Exception;

    BehaviorResult uploadBehaviorData(BehaviorRequest request) throws Exception;
}
