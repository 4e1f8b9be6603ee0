package com.drabelio.stack.lite.aplog.core;

/**
 * Names of the log stack's folders under the app's files directory.
 */
public class Constant {
    /** Log files waiting for upload. */
    public static final String UPLOAD_FILE_PATH = "zmdap_upload";
}
