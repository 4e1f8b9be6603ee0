package com.alipay.mobile.security.bio.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs work off the caller's thread, on one background (IO) thread, in the order it was given.
 */
public class Tools {
    /**
     * Shared by every caller, so a long task delays all later ones. As a daemon thread it never
     * keeps the process alive.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "bio-io");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void runOnIOThread(Runnable task) {
        IO.execute(task);
    }
}
