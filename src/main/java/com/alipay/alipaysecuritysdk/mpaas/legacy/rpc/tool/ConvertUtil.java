/*
 * Copies fields between the SDK's request and result models and the gateway's wire models, with
 * one static method per direction and kind. Device reports map field for field. Config and
 * security-info queries travel as a ReportRequest whose data map carries the app name and a report
 * type, while the newer config path uses EdgeConfigRequest. Gateway results are turned back into
 * SDK results, and a report's outcome is reduced to a numeric status.
 */
package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.tool;

import com.alipay.alipaysecuritysdk.api.legacy.service.model.BehaviorRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.BehaviorResult;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceConfigResult;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcRequest;
import com.alipay.alipaysecuritysdk.api.legacy.service.model.DeviceRpcResponse;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.BehaviorPbRequestPB;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.BehaviorPbResultPB;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.EdgeConfigRequest;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.EdgeConfigResult;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.ReportRequest;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.ReportResult;

import java.util.HashMap;

/**
 * Between the SDK's RPC models and the gateway's wire models. A null result converts to null.
 */
public class ConvertUtil {
    /**
     * Compared with equals from the constant's side, so a null resultCode gives false rather than
     * an exception.
     */
    public static final String REFUSED = "3";

    /**
     * The request must not be null. Each field is copied as is; the data map is assigned by
     * reference, so later changes to the caller's map show in the report.
     */
    public static ReportRequest convertFrom(DeviceRpcRequest request) {
        ReportRequest report = new ReportRequest();
        report.os = request.os;
        report.apdid = request.apdid;
        report.priApdid = request.priApdid;
        report.token = request.token;
        report.umidToken = request.umidToken;
        report.dynamicKey = request.dynamicKey;
        report.lastTime = request.lastTime;
        report.rpcVersion = request.rpcVersion;
        report.dataMap = request.dataMap;
        return report;
    }

    /** Status 1 for success, 3 for a refused appName or appKey, 2 for any other failure. */
    public static DeviceRpcResponse convertFrom(ReportResult result) {
        if (result == null) {
            return null;
        }
        DeviceRpcResponse response = new DeviceRpcResponse();
        // The success flag wins over the code: a successful result with code "3" still gives 1. A
        // failed one with code "3" gives 3, and a failed one with "2" or null gives 2.
        response.status = result.success ? 1 : REFUSED.equals(result.resultCode) ? 3 : 2;
        response.token = result.token;
        response.apdid = result.apdid;
        response.lastTime = result.lastTime;
        response.dynamicKey = result.dynamicKey;
        response.timeInterval = result.timeInterval;
        response.webRtcUrl = result.webRtcUrl;
        response.apseDegrade = result.apseDegrade;
        response.bugTrackSwitch = result.bugTrackSwitch;
        // When the gateway sends no resultData, the response keeps whatever DeviceRpcResponse
        // starts with instead of taking null.
        if (result.resultData != null) {
            response.resultData = result.resultData;
        }
        return response;
    }

    private static ReportRequest report(DeviceConfigRequest request, String kind) {
        ReportRequest report = new ReportRequest();
        report.os = request.os;
        // Copies the caller's map, so the two entries added below never change it; a null map
        // starts empty.
        report.dataMap = request.data == null ? new HashMap<String, String>() : new HashMap<String, String>(request.data);
        // These entries are put after the copy, so they override same-named entries in the
        // caller's data; for example, data {reportType: x} leaves with reportType "config" or
        // "secInfo".
        report.dataMap.put("appName", request.appName);
        report.dataMap.put("reportType", kind);
        return report;
    }

    public static ReportRequest convertConfigRequest(DeviceConfigRequest request) {
        return report(request, "config");
    }

    public static ReportRequest convertSecInfoRequest(DeviceConfigRequest request) {
        return report(request, "secInfo");
    }

    /**
     * The gateway's resultData becomes configData unchanged, by reference.
     */
    public static DeviceConfigResult convertConfigResult(ReportResult result) {
        if (result == null) {
            return null;
        }
        DeviceConfigResult config = new DeviceConfigResult();
        config.success = result.success;
        config.resultCode = result.resultCode;
        config.configData = result.resultData;
        return config;
    }

    /**
     * Only the app name and OS go across; the request's data map is not sent on this path.
     */
    public static EdgeConfigRequest convertConfigRequestNewRpc(DeviceConfigRequest request) {
        EdgeConfigRequest edge = new EdgeConfigRequest();
        edge.appName = request.appName;
        edge.os = request.os;
        return edge;
    }

    public static DeviceConfigResult convertConfigResultNewRpc(EdgeConfigResult result) {
        if (result == null) {
            return null;
        }
        DeviceConfigResult config = new DeviceConfigResult();
        config.success = result.success;
        config.resultCode = result.resultCode;
        config.configData = result.configData;
        return config;
    }

    /**
     * Unlike the result converters, this method has no null check, so the request must not be
     * null.
     */
    public static BehaviorPbRequestPB convertBehaviorRequest(BehaviorRequest request) {
        BehaviorPbRequestPB pb = new BehaviorPbRequestPB();
        pb.appName = request.appName;
        pb.data = request.data;
        return pb;
    }

    public static BehaviorResult convertBehaviorResult(BehaviorPbResultPB result) {
        if (result == null) {
            return null;
        }
        BehaviorResult behavior = new BehaviorResult();
        behavior.success = result.success;
        behavior.resultCode = result.resultCode;
        return behavior;
    }
}
