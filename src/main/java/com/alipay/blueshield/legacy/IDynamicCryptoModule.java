package com.alipay.blueshield.legacy;

/**
 * Encryption under the process's dynamic crypto instance; decrypt reverses encrypt.
 */
public interface IDynamicCryptoModule extends ITrustedModule {
    /**
     * decrypt applied to the output of encrypt gives the content back, under the same process's
     * instance.
     */
    byte[] encrypt(byte[] content);

    byte[] decrypt(byte[] content);
}
