package com.drabelio.stack.lite.aplog.core;

/**
 * Takes log records and uploads what was written.
 */
public interface ILogContext {
    void appendLog(AbsLog log);

    /**
     * Sends what was written. appendLog alone does not upload.
     */
    void triggerUpload();

    String getAppVersion();
}
