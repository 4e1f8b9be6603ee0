/*
 * Describes one bio application, the NFC scan activity, and adds it to the inherited application
 * list under bio type 200 and action 1.
 */
package com.drabelio.nfc;

import com.alipay.mobile.security.bio.service.BioAppDescription;
import com.alipay.mobile.security.bio.service.BioMetaInfo;

/**
 * Registers the e-passport NFC screen for bio type 200 and action 1.
 */
public class NfcMetaInfo extends BioMetaInfo {
    public static final int BIO_TYPE = 200;
    public static final int BIO_ACTION = 1;

    public NfcMetaInfo() {
        BioAppDescription nfc = new BioAppDescription();
        nfc.setBioType(BIO_TYPE);
        nfc.setBioAction(BIO_ACTION);
        // The activity's class name serves as both the app name and the interface name.
        nfc.setAppName(NFCScanActivity.class.getName());
        nfc.setAppInterfaceName(NFCScanActivity.class.getName());
        addApplication(nfc);
    }
}
