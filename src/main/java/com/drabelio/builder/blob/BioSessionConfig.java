package com.drabelio.builder.blob;

import android.content.Context;

import com.alipay.mobile.security.bio.service.BioAppDescription;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.zoloz.config.ConfigCenter;

/**
 * Takes the app context, description, RSA public key and upload service when constructed; later
 * changes to ConfigCenter are not picked up.
 */
public final class BioSessionConfig {
	
    private Context appContext;
    private BioAppDescription appDescription;
    private String rsaPublicKey;
    public UploadServiceHolder uploadHolder;

    public BioSessionConfig(BioServiceManager bioServiceManager, BioAppDescription bioAppDescription) {
        this.appContext = bioServiceManager.getBioApplicationContext();
        this.appDescription = bioAppDescription;
        this.rsaPublicKey = ConfigCenter.getInstance().getRSAPublicKey();
        this.uploadHolder = new UploadServiceHolder(bioServiceManager);
    }

    /**
     * Sends a sealed blob, with its RSA-encrypted key, through the session's upload service; the
     * answer comes back to the callbacks registered on that service.
     */
    public void upload(byte[] blob, byte[] key, boolean isUTF8, String bisToken) {
        uploadHolder.uploadService.upload(blob, key, isUTF8, bisToken,
                appDescription == null ? null : appDescription.getTag());
    }
}
