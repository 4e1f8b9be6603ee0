package com.alipay.blueshield.legacy;

/**
 * One-time passwords from a seed (text) or a secret (bytes); null on failure.
 */
public interface ISafeOtpModule extends ITrustedModule {
    /**
     * The two variants differ only in how the key is given: seed text or secret bytes.
     */
    String getOtpCommon(int otpType, String seed, String challenge, long movingFactor, int returnDigits, int hashType);

    String getOtpCommonWithSecret(int otpType, byte[] secret, String challenge, long movingFactor, int returnDigits, int hashType);
}
