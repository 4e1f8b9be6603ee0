/*
 * Decides which outcomes get reported, and can warm up the trusted manager and chosen modules on a
 * background task. The sample rate is read from global config once, when the class loads, and
 * counts out of 10000: every error is sampled, and a success is sampled with probability
 * rate/10000. preInit reads a config bitmask whose bits choose which of the signature, envelope
 * crypto and dynamic crypto modules to build.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.config.GlobalConfig;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.TaskExecutor;

import java.util.concurrent.atomic.AtomicBoolean;

public class TrustedTerminalUtils {
    private static AtomicBoolean isPreInited = new AtomicBoolean(false);
    private static int sampleRate;

    static {
        sampleRate = 0;
        sampleRate = GlobalConfig.getGlobalSwitchInt("edge_buleshield_sample_switch", 0);
    }

    /**
     * Example: with sampleRate 250, a random draw in 0..9999 below 250 samples about 2.5% of
     * successes; 0 samples none and 10000 samples all.
     */
    public static boolean shouldSample(int errorCode) {
        boolean sampled = false;
        if (errorCode != 0) {
            return true;
        }
        try {
            if (sampleRate == 0) {
                return false;
            }
            if (sampleRate == 10000) {
                return true;
            }
            if (((int) (Math.random() * 10000.0d)) < sampleRate) {
                sampled = true;
            }
            return sampled;
        } catch (Exception e) {
            Logger.error("SEC_SDK-ttm", e);
            return sampled;
        }
    }

    public static void preInit(final Context context) {
        // getAndSet lets only one caller through while the flag is set; the flag is cleared again
        // when the switch is 0 or preInitInternal returns false, so a later call can try again.
        if (!isPreInited.getAndSet(true)) {
            int globalSwitchInt = GlobalConfig.getGlobalSwitchInt("edge_buleshield_preinit_switch", 0);
            if (globalSwitchInt == 0 || !preInitInternal(context, globalSwitchInt)) {
                isPreInited.set(false);
            }
        }
    }

    private static boolean preInitInternal(final Context context, final int swi) {
        try {
            TaskExecutor.getInstance().execute(new Runnable() {
                @Override
                public final void run() {
                    // Creates the manager if needed; a null result means native initialization
                    // failed, and no module is built.
                    TrustedTerminalManager instance = TrustedTerminalManager.getInstance(context, "");
                    if (instance != null) {
                        // Bit 1 builds the signature module, bit 2 envelope crypto and bit 4
                        // dynamic crypto; for example, swi 5 builds signature and dynamic crypto.
                        if ((swi & 1) == 1) {
                            instance.getModule(ITrustedSignatureModule.class);
                        }
                        if ((swi & 2) == 2) {
                            instance.getModule(IEvelopeCryptoModule.class);
                        }
                        if ((swi & 4) == 4) {
                            instance.getModule(IDynamicCryptoModule.class);
                        }
                    }
                }
            });
            return false;
        } catch (Throwable e) {
            Logger.error("SEC_SDK-ttm", "TTM pre init failed: ", e);
            return false;
        }
    }
}
