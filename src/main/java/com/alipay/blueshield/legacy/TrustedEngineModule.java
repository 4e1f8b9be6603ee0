/*
 * Creates and destroys native engine instances and hands them out as TrustedEngine handles.
 * initialize runs native setup once and caches its result code. createEngine refuses with code 14
 * unless that code is 0. Otherwise it reads the otpTA.bin asset and creates a native instance
 * under a random name with the given heap size. destroyEngine marks a handle released and asks the
 * native side to destroy the instance by name. Each initialize, creation attempt and destroy
 * attempt on a named TrustedEngine is tracked with its duration and return code.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.alipaysecuritysdk.modules.util.AssetUtils;
import com.alipay.alipaysecuritysdk.modules.y.EventTracker;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TrustedEngineModule implements ITrustedEngineModule {

    /**
     * 1024 * 1024 = 1048576, the heapSize sent when the three-argument createEngine is used.
     */
    private static final int DEFAULT_HEAP = 1024 * 1024;

    /**
     * Becomes true after the first initialize whether or not native setup succeeded. code keeps
     * that setup's result.
     */
    private boolean isInit = false;
    private int code = 0;
    private static final boolean DEBUG = true;
    private static final Object LOCK = new Object();

    @Override
    public ITrustedEngine createEngine(Context context, String scardName, String aid) throws TrustedException {
        return createEngine(context, scardName, aid, DEFAULT_HEAP);
    }
    
    @Override
    public ITrustedEngine createEngine(Context context, String scardName, String aid , int heapSize) throws TrustedException {
        ITrustedEngine engine = null;

        long startTime = System.currentTimeMillis();
        int errorCode = 0;
        // A missing initialize and a failed one both give 14. For example, if initialize returned
        // 5, creation still fails with 14, not 5.
        if (!isInit || code != 0) {
            errorCode = 14;
        } else {
            byte[] ta = AssetUtils.readAsset(context, "otpTA.bin");
            if (ta == null) {
                // 16 marks that the otpTA.bin asset could not be read, and no native call is made.
                errorCode = 16;
            } else {
                Object[] argvs = new Object[3];
                // A random name per instance lets several engines coexist and lets later invoke
                // and destroy calls address this one.
                String instName = "stee_" + UUID.randomUUID().toString();
                argvs[0] = instName;
                argvs[1] = ta;
                argvs[2] = heapSize;
                try {
                    int ret = (int) EdgeNativeBridge.scpInvokeEvent(2094307553, argvs);
                    if (ret == 0) {
                        engine = new TrustedEngine(instName);
                    } else {
                        // A nonzero native return becomes the error code and no handle is created.
                        errorCode = ret;
                    }
                } catch (EdgeException e) {
                    errorCode = e.getErrorCode();
                }
            }
        }
        long endTime = System.currentTimeMillis();
        Map<String, String> exts = new HashMap<String, String>();
        exts.put("stee_use_time", String.valueOf(endTime - startTime));
        exts.put("stee_rtv", String.valueOf(errorCode));
        EventTracker.track("stee", "generic_create_inst", exts);
        // Thrown only after tracking, so failed creations are tracked too. On success the returned
        // engine is non-null.
        if (errorCode != 0) {
            throw new TrustedException(errorCode, "Create stee instance failed!");
        }

        return engine;
    }

    @Override
    public boolean destroyEngine(ITrustedEngine instance) throws TrustedException {

        long startTime = System.currentTimeMillis();
        boolean destroyed = false;
        // Null handles and other ITrustedEngine implementations return false without any native
        // call or tracking.
        if (instance != null && instance instanceof TrustedEngine) {
            TrustedEngine engine = (TrustedEngine) instance;
            if (!TextUtils.isEmpty(engine.getSteeName())) {
                // Released before the native destroy, so the handle refuses invoke even when the
                // native destroy fails.
                engine.release();
                int errorCode = 0;
                try {
                    errorCode = (int) EdgeNativeBridge.scpInvokeEvent(985439871, engine.getSteeName());
                } catch (EdgeException e) {
                    e.printStackTrace();
                    errorCode = e.getErrorCode();
                } finally {
                    long endTime = System.currentTimeMillis();
                    Map<String, String> exts = new HashMap<String, String>();
                    exts.put("stee_use_time", String.valueOf(endTime - startTime));
                    exts.put("stee_rtv", String.valueOf(errorCode));
                    EventTracker.track("stee", "generic_destory", exts);
                }
                destroyed = errorCode == 0;
            }
        }
        // True when the native instance was destroyed.
        return destroyed;
    }

    @Override
    public int initialize(Context context) {
        // Repeat calls return the cached code without retrying, so a failed first setup stays
        // failed for this module object.
        if (isInit) {
            return code;
        }
        long startTime = System.currentTimeMillis();
        try {
            code = (int) EdgeNativeBridge.scpInvokeEvent(738741377);
        } catch (EdgeException e) {
            e.printStackTrace();
            code = e.getErrorCode();
        } finally {
            long endTime = System.currentTimeMillis();
            Map<String, String> exts = new HashMap<String, String>();
            exts.put("stee_use_time", String.valueOf(endTime - startTime));
            exts.put("stee_rtv", String.valueOf(code));
            EventTracker.track("stee", "generic_init", exts);
        }
        // Set even when code is nonzero, which is why createEngine also checks code.
        isInit = true;
        return code;
    }

    @Override
    public int finitialize() {
        return 0;
    }
}
