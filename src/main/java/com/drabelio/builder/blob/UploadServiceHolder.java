/*
 * Looks up the BioUploadService from a BioServiceManager once, at construction, and exposes it as
 * a public field for callers to upload through.
 */
package com.drabelio.builder.blob;

import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.service.BioUploadService;

public final class UploadServiceHolder {
    public BioUploadService uploadService;

    public UploadServiceHolder(BioServiceManager bioServiceManager) {
        this.uploadService = bioServiceManager.getBioService(BioUploadService.class);
    }
}
