/*
 * Handle to one named native engine instance that TrustedEngineModule creates. invoke puts the
 * instance name, the function name filter and the expected result class name in front of the
 * caller's arguments and sends them all in one bridge call. Every invoke that gets past the
 * release check is tracked with its duration, return code and function name, failures included.
 * release only sets a flag; afterwards invoke throws TrustedException code 15 without calling
 * native code.
 */
package com.alipay.blueshield.legacy;

import com.alipay.alipaysecuritysdk.modules.y.EventTracker;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import java.util.HashMap;
import java.util.Map;

public class TrustedEngine implements ITrustedEngineModule.ITrustedEngine {

    /**
     * Number of leading slots (name, function filter, type name) placed before the caller's
     * arguments. For two caller arguments the array has 3 + 2 = 5 slots.
     */
    private static final int BASE_ARGC = 3;
    private String mVmName;

    boolean isRelease = false;

    public TrustedEngine(String vmName) {
        mVmName = vmName;
    }

    @Override
    public <T> T invoke(String funcNameFilter, Class type, Object... args)
            throws TrustedException {
        if (isRelease) {
            throw new TrustedException(15, "Stee instance already destory!");
        }
        Object res = null;
        long startTime = System.currentTimeMillis();
        int errorCode = 0;

        try {
            Object[] argvs = null;
            // With null or no arguments only the three fixed slots are sent.
            if (null == args || args.length == 0) {
                argvs = new Object[BASE_ARGC];
            } else {
                argvs = new Object[BASE_ARGC + args.length];
                System.arraycopy(args, 0, argvs, BASE_ARGC, args.length);
            }

            argvs[0] = mVmName;
            argvs[1] = funcNameFilter;
            argvs[2] = type.getName();
            res = EdgeNativeBridge.scpInvokeEvent(1064552515, argvs);
        } catch (EdgeException e) {
            e.printStackTrace();
            errorCode = e.getErrorCode();
            // errorCode is set before rethrowing so the finally block tracks the native code
            // rather than 0.
            throw new TrustedException(e.getErrorCode(),e.getMessage());
        } finally {
            long endTime = System.currentTimeMillis();
            Map<String, String> exts = new HashMap<String, String>();
            exts.put("stee_use_time", String.valueOf(endTime - startTime));
            exts.put("stee_rtv", String.valueOf(errorCode));
            exts.put("stee_invoke_name", funcNameFilter);
            EventTracker.track("stee", "generic_invoke", exts);
        }

        // Unchecked cast, so a mismatch between T and the native result shows up as a
        // ClassCastException where the caller uses the value.
        return (T) res;
    }

    public String getSteeName() {
        return mVmName;
    }

    /**
     * Only blocks later invoke calls on this handle. The native instance is destroyed separately
     * through TrustedEngineModule.destroyEngine.
     */
    public void release() {
        isRelease = true;
    }
    
}
