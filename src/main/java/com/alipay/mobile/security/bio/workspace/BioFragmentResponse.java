package com.alipay.mobile.security.bio.workspace;

/**
 * A screen's failure answer: its sub-code and message.
 */
public class BioFragmentResponse {
    /**
     * Either may be null; both go unchanged into the broadcast response.
     */
    public String subCode;
    public String subMsg;
}
