package com.alipay.blueshield.legacy;

/**
 * Signing and verification with a key the engine holds (by key id) or a PEM key.
 */
public interface ISafeSignatureModule extends ITrustedModule {
    boolean verify(int pkgId, String keyId, byte[] original, byte[] signData);

    byte[] sign(int pkgId, String privateKeyId, byte[] original);

    String signString(int pkgId, String privateKeyId, String original);

    /**
     * The PEM-key overloads are deprecated. The key-id overloads keep the key inside the engine,
     * and callers pass only its id.
     */
    @Deprecated
    boolean verify(int pkgId, byte[] publicKeyPem, byte[] original, byte[] signData);

    @Deprecated
    byte[] sign(int pkgId, byte[] privateKeyPem, byte[] original);

    @Deprecated
    String signString(int pkgId, byte[] privateKeyPem, String original);
}
