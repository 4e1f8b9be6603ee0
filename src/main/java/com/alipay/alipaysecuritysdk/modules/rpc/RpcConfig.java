package com.alipay.alipaysecuritysdk.modules.rpc;

import org.apache.http.Header;

import java.util.List;

/**
 * Where an RPC proxy sends its calls, and the headers that go with each.
 */
public class RpcConfig {
    /**
     * Both fields are read on every call, so a change reaches proxies that were already made.
     */
    public String gwUrl;
    public List<Header> headers;
}
