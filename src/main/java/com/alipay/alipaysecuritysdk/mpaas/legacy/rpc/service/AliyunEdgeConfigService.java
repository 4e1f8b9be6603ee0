/*
 * One remote call: an app name and OS go out, and the config switches come back keyed in an
 * EdgeConfigResult.
 */
package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.service;

import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.EdgeConfigRequest;
import com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model.EdgeConfigResult;

/**
 * The config endpoint's query.
 */
public interface AliyunEdgeConfigService {
    EdgeConfigResult getEdgeConfig(EdgeConfigRequest request);
}
