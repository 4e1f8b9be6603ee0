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
}
