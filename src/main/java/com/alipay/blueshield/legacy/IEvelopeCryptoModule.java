package com.alipay.blueshield.legacy;

/**
 * Envelope encryption: data under a session key, the session key under a master key.
 */
public interface IEvelopeCryptoModule extends ITrustedModule {
    /**
     * None of these methods declares an exception; failure shows only in the result's error code.
     */
    EvelopeCryptoResult encrypt(EvelopeCryptoParams params, byte[] clearData);

    EvelopeCryptoResult encrypt(EvelopeCryptoParams params, String extra, byte[] clearData);

    EvelopeCryptoResult decrypt(EvelopeCryptoParams params, byte[] cryptoData);

    EvelopeCryptoResult decrypt(EvelopeCryptoParams params, String extra, byte[] cryptoData);
}
