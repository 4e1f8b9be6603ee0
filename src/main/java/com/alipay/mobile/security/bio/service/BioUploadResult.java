package com.alipay.mobile.security.bio.service;

/**
 * The upload server's answer: 1001 accepted; 3001 network unreachable and 3002 server unavailable
 * (both may be retried); any other code a refusal, with its sub-code and message.
 */
public class BioUploadResult {
    public static final int OK = 1001;
    public static final int NETWORK_ERROR = 3001;
    public static final int SERVER_ERROR = 3002;

    /**
     * Stays 0 when the answer lacks it, and 0 counts as a refusal. The sub-code and message keep
     * these defaults when absent.
     */
    public int productRetCode;
    public String subCode = "SYSTEM_ERROR";
    public String subMsg = "system error";
}
