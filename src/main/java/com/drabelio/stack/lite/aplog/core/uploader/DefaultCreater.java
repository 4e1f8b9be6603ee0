package com.drabelio.stack.lite.aplog.core.uploader;

import android.content.Context;

import com.drabelio.stack.lite.aplog.core.encrypt.ILogEncryptClient;

/**
 * Makes the HTTP Uploader; entries are already encrypted when written, so it needs no client.
 */
public class DefaultCreater implements IUploadCreater {
    @Override
    public Uploader create(Context context, ILogEncryptClient encryptClient) {
        // The encryption client is ignored. The key file supplies the key header at upload.
        return new Uploader(context);
    }
}
