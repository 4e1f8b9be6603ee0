package com.alipay.mobile.security.bio.service;

/**
 * Told the upload server's answer; the return value says whether the answer was consumed.
 */
public interface BioUploadCallBack {
    /**
     * BioUploadService calls every callback, whatever an earlier one returns.
     */
    boolean onResponse(BioUploadResult result);
}
