package com.alipay.blueshield.legacy;

/**
 * The result of an envelope operation: 0 or an error code, the session key and IV, and the data.
 * The code stays -1 (failure) until an operation completes.
 */
public class EvelopeCryptoResult {
    /**
     * Check that errorCode is 0 before reading the byte arrays.
     */
    public int errorCode = -1;
    public byte[] sessionKey;
    public byte[] seesionIV;
    public byte[] cryptoData;
}
