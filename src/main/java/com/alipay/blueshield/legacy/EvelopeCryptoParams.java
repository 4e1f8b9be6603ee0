package com.alipay.blueshield.legacy;

/**
 * The keys of an envelope operation: the master key and its algorithm, and the session key, IV
 * and factor of the session cipher.
 */
public class EvelopeCryptoParams {
    /**
     * Each algorithm field picks the cipher for its key: one for the master key, one for the
     * session.
     */
    public int masterAlgo;
    public int sessionAlgo;
    public byte[] masterKey;
    public byte[] sessionKey;
    public byte[] seesionIV;
    public byte[] sessionFactor;
}
