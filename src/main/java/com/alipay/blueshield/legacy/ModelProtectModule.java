/*
 * Drives a native model-protection layer through EdgeNativeBridge. initialize runs one native
 * check, then loads a TA through loadTa, and marks the module initialized only when both succeed.
 * nnSecRunStee passes a model identifier plus the addresses and sizes of source, weights,
 * auxiliary and destination buffers to one native call and returns its integer result. finitialize
 * issues a native teardown call but does not reset isInited, so a later initialize returns 0
 * without calling native code.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.alipaysecuritysdk.modules.y.EventTracker;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import java.util.HashMap;
import java.util.Map;

public class ModelProtectModule implements IModelProtectModule {
	
	private final static Object LOCK = new Object();
	
	/**
	 * Set true only after both native steps in initialize succeed; a true value makes initialize
	 * return 0 at once.
	 */
	private boolean isInited = false;
	
	/**
	 * Always reports timing and the return code through EventTracker, even when the native call
	 * throws. The "from" field is always "abs".
	 */
	private int loadTa() {
        long startTime = System.currentTimeMillis();
        int rtv = 0;
        boolean isFromAbs = true;
        String taName = "dynamic_base_ta";

        try {
            rtv = (Integer) EdgeNativeBridge.scpInvokeEvent(-365867877);
        } catch (EdgeException e) {
            rtv = e.getErrorCode();
        } finally {
            Map<String, String> maps = new HashMap<String, String>();
            maps.put("stee_use_time",
                    String.valueOf(System.currentTimeMillis() - startTime));
            maps.put("stee_rtv", String.valueOf(rtv));
            maps.put("stee_from", isFromAbs ? "abs" : "rel");
            maps.put("stee_ta_name", taName);
            EventTracker.track("stee",
                    "core_init", maps);
        }

        return rtv;
    }

	@Override
	public int nnSecRunStee(long modelIdentifier, long srcMemInLong,
			int srcMemSize, long weightsMemInLong, int weightsMemSize,
			long auxMemInLong, int auxMemSize,
			long dstMemInLong, int dstMemSize) throws EdgeException {
		long startTime = System.currentTimeMillis();
		int err = 0;
		int result = -1;
		try {
			result = (Integer) EdgeNativeBridge.scpInvokeEvent(
					1559447622,
					modelIdentifier, srcMemInLong, srcMemSize,
					weightsMemInLong, weightsMemSize,
					auxMemInLong, auxMemSize,
					dstMemInLong, dstMemSize);
		} catch(EdgeException ex) {
			err = ex.getErrorCode();
			// The code and message are rethrown in a new EdgeException, so the sampling below runs
			// only on success, with err 0.
			throw new EdgeException(ex.getErrorCode(), ex.getMessage());
		}
		
		long endTime = System.currentTimeMillis();
		
		if (TrustedTerminalUtils.shouldSample(err)) {
			String cost = String
					.valueOf((endTime - startTime));
			String error = String.valueOf(err);

			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("cost", cost);
			maps.put("error", error);

			// The error string is also passed as the status argument.
			EventReporter.report("ModelProtectModule",
					"nnSecRunStee", error, maps);
		}
		
		return result;
	}

	@Override
	public int initialize(Context ctx) {
		if (isInited) {
			return 0;
		}
		
		try {
			boolean runSuc = (Boolean) EdgeNativeBridge.scpInvokeEvent(804497118);
			// A false native result returns 2 before the TA load, leaving isInited false.
			if(!runSuc) return 2;

			int result = loadTa();

			// A non-zero load code is returned as is (native 7 returns 7), and isInited stays
			// false so the next call retries both steps.
			if (result != 0) {
				return result;
			}

			isInited = true;
		} catch (EdgeException ex) {
			// An EdgeException is printed and its code returned; isInited stays false, so the
			// next call will retry.
			ex.printStackTrace();
			return ex.getErrorCode();
		}
		
		return 0;
	}

	@Override
	public int finitialize() {
		try {
			// The native return value is ignored, and failures are only printed; the method
			// returns 0 in every case.
			EdgeNativeBridge.scpInvokeEvent(-1205199742);
		} catch (EdgeException ex) {
			ex.printStackTrace();
		}
		return 0;
	}

}
