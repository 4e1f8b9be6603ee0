package com.drabelio.stack.lite.aplog;

import android.content.Context;

import com.drabelio.stack.lite.aplog.core.ILogContext;
import com.drabelio.stack.lite.aplog.core.LogContextImpl;

/**
 * Holds the process's one log context, built by the first init (on the main thread, which the
 * location updates need). getLogContext is null until that init has built it.
 */
public class LoggerFactory {
    private static final LoggerFactory INSTANCE = new LoggerFactory();
    /**
     * Volatile, so getLogContext sees the built context without taking the lock.
     */
    private volatile ILogContext logContext;

    public static LoggerFactory instance() {
        return INSTANCE;
    }

    /**
     * Synchronized, so two concurrent first calls build only one context. Later calls return that
     * context and ignore their argument.
     */
    public synchronized ILogContext init(Context context) {
        if (logContext == null) {
            // Holds the application context, so the process-long context keeps no activity alive.
            logContext = new LogContextImpl(context.getApplicationContext());
        }
        return logContext;
    }

    public ILogContext getLogContext() {
        return logContext;
    }
}
