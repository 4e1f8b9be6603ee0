package com.drabelio.stack.lite.aplog.core.appender;

import android.content.Context;

import com.drabelio.stack.lite.aplog.core.logcat.TraceLogger;
import com.drabelio.stack.lite.aplog.core.utils.FileUtil;

import java.io.File;

/**
 * Writes the laid-out records of one category to its file and hands written files to upload.
 */
public abstract class Appender {
    protected final Context appContext;

    public Appender(Context context) {
        // Falls back to the given context when its application context is null.
        appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
    }

    public abstract String getLogCategory();

    public abstract void flush();

    protected abstract void onAppend(String content);

    protected abstract boolean onAppend(String content, boolean needEncrypt);

    protected abstract File getFile();

    protected abstract void upload();

    /** Appends content to the category's file; false when it can't be written. */
    protected boolean writeFile(String content) {
        // Any failure, including one from getFile, is logged and returned as false. A caller of
        // writeFile sees no exception.
        try {
            // Appends, so earlier records are kept.
            FileUtil.writeFile(getFile(), content, true);
            return true;
        } catch (Exception e) {
            TraceLogger.e(e);
            return false;
        }
    }
}
