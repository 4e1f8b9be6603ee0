package com.alipay.zoloz.zface.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs the face screen's work off the main thread, on a pool (tasks there wait for each other),
 * or later on the main looper.
 */
public class Tools {
    /**
     * A cached pool makes a new thread whenever none is idle, so tasks run side by side rather
     * than queueing. Daemon threads don't keep the process alive.
     */
    private static final ExecutorService IO = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "zface-io");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static void runOnIOThread(Runnable task) {
        IO.execute(task);
    }

    public static void runMainLooper(Runnable task, long delayMs) {
        new Handler(Looper.getMainLooper()).postDelayed(task, delayMs);
    }
}
