package com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.model;

/**
 * The wire form of a config query on the config endpoint.
 */
public class EdgeConfigRequest {
    /**
     * convertConfigRequestNewRpc fills only these two fields; request data is not sent.
     */
    public String appName;
    public String os;
}
