/*
 * Creates a cached pool whose threads are daemons, so pending log work doesn't keep the JVM from
 * exiting; each thread is named "aplog-" plus the task's hash code.
 */
package com.drabelio.stack.lite.aplog.core.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The log stack's background threads: daemon threads named "aplog-*".
 */
public class LogThreadPool {
    public static ExecutorService newCachedThreadPool() {
        return Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "aplog-" + r.hashCode());
                thread.setDaemon(true);
                return thread;
            }
        });
    }
}
