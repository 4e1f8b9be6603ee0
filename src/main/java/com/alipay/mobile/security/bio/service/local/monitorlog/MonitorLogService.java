package com.alipay.mobile.security.bio.service.local.monitorlog;

import com.alipay.mobile.security.bio.service.BioService;
import com.drabelio.stack.lite.aplog.LoggerFactory;

/**
 * Starts the upload of the behaviour log.
 */
public class MonitorLogService extends BioService {
    public void trigUpload() {
        // The logger is initialised with the application context before each trigger.
        LoggerFactory.instance().init(mContext).triggerUpload();
    }
}
