package com.alipay.blueshield.legacy;

import java.util.HashMap;

/**
 * The signature headers of a request.
 */
public interface ITrustedSignatureModule extends ITrustedModule {
    /**
     * Takes the request's parameters and gives the signature headers' names and values.
     */
    HashMap<String, String> getSign(HashMap<String, Object> params);
}
