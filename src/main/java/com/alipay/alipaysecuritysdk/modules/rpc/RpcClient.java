package com.alipay.alipaysecuritysdk.modules.rpc;

/**
 * Makes proxies of RPC interfaces whose calls go to a gateway.
 */
public interface RpcClient {
    <T> T getRpcProxy(Class<T> service, RpcConfig config);
}
