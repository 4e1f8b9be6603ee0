package com.alipay.blueshield.legacy;

/**
 * Encryption under keys named in the engine's static store; the Base64 variants give and take
 * Base64 text. null on failure.
 */
public interface IStaticCryptoModule extends ITrustedModule {
    /**
     * key names an entry in the engine's static store, not key material. Each decrypt variant
     * reverses its matching encrypt variant.
     */
    byte[] encrypt(int cryptoType, String key, byte[] data, String extra);

    byte[] decrypt(int cryptoType, String key, byte[] data, String extra);

    byte[] encryptBase64(int cryptoType, String key, byte[] data, String extra);

    byte[] decryptBase64(int cryptoType, String key, byte[] data, String extra);

    String encryptStringBase64(int cryptoType, String key, String data, String extra);

    String decryptStringBase64(int cryptoType, String key, String data, String extra);
}
