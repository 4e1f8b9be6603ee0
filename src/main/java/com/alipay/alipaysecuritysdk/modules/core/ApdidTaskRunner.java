package com.alipay.alipaysecuritysdk.modules.core;

import com.alipay.alipaysecuritysdk.modules.y.ColorModuleInitializer;
import com.alipay.alipaysecuritysdk.modules.y.TaskExecutor;

/**
 * Runs the SDK's native start-up task (the colour engine): now with run, in the background with
 * start.
 */
public class ApdidTaskRunner {
    private static final ApdidTaskRunner INSTANCE = new ApdidTaskRunner();

    public static ApdidTaskRunner getInstance() {
        return INSTANCE;
    }

    public void run() {
        // Runs on the caller's thread and blocks it until the colour engine's init returns.
        ColorModuleInitializer.getInstance().init();
    }

    public void start() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Same work as run, but on the executor's thread, so the caller does not wait.
                ApdidTaskRunner.this.run();
            }
        });
    }
}
