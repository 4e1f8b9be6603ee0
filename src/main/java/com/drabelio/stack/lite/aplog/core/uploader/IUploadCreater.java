package com.drabelio.stack.lite.aplog.core.uploader;

import android.content.Context;

import com.drabelio.stack.lite.aplog.core.encrypt.ILogEncryptClient;

/**
 * Makes the Uploader of the log context; a host may name its own in the meta-data ZLOG_CREATER.
 */
public interface IUploadCreater {
    /**
     * Receives the log context's encryption client, which DefaultCreater ignores.
     */
    Uploader create(Context context, ILogEncryptClient encryptClient);
}
