/*
 * Produces OTPs through EdgeNativeBridge and can run a background comparison against a second
 * engine. initialize repeats the native status query and CryptoInstance lookup used elsewhere, and
 * also keeps the application context for later background tasks. The two getOtp methods call the
 * same native event and return null on failure. The private test methods are gated by a
 * FeatureSwitch, createFailed and a non-empty OTP. They queue a TaskExecutor task that, when
 * mEngine is non-null, asks it for an OTP by name and tracks whether it matches the original.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;
import android.text.TextUtils;

import com.alipay.alipaysecuritysdk.modules.y.CryptoInstance;
import com.alipay.alipaysecuritysdk.modules.y.CryptoManager;
import com.alipay.alipaysecuritysdk.modules.core.FeatureSwitch;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.core.SteeException;
import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.alipaysecuritysdk.modules.y.EventTracker;
import com.alipay.alipaysecuritysdk.modules.y.TaskExecutor;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class SafeOtpModule implements ISafeOtpModule {
	
	private final static Object LOCK = new Object();
	
	/**
	 * Written by initialize and sent as the status string in every sampled report from this class.
	 */
	private int initStatus = -1;
	
	/**
	 * Volatile because tasks running on TaskExecutor threads read it.
	 */
	private volatile ITrustedEngineModule.ITrustedEngine mEngine = null;
	/**
	 * Set at the end of initialize; background tasks queued before then pass null to
	 * testCreateSteeInstance.
	 */
	private Context mContext = null;
	/**
	 * When true, both test methods return before queuing any work.
	 */
	private boolean createFailed = false;
	
	CryptoInstance cryptoInstance = null;
	
	@Override
	public int initialize(Context ctx) {
		long startTime = System.currentTimeMillis();
		int err = 0;
		int invokeErr = -1;
		
		try {
			initStatus = (Integer) EdgeNativeBridge.scpInvokeEvent(-1904161268);
		} catch (EdgeException ex) {
			invokeErr = ex.getErrorCode();
		}
		
		// a non-zero init status reports the invoke error (or -1 if the call itself succeeded)
		if (initStatus != 0) {
			err = invokeErr;
		}
		
		cryptoInstance = CryptoManager.getInstance()
				.getCryptoInstance();
		if (cryptoInstance == null) {
			err = -2;
		}
		
		if (err != 0) {
			Logger.error("SEC_SDK-ttm", "安全OTP初始化失败：",
					new TrustedException(err));
		}
		
		long endTime = System.currentTimeMillis();

		if (TrustedTerminalUtils.shouldSample(err)) {
			String statusString = String.valueOf(initStatus);
			String cost = String
					.valueOf((endTime - startTime));
			String error = String.valueOf(err);

			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("cost", cost);
			maps.put("error", error);

			EventReporter.report("SafeOtpModule",
					"initialize", statusString, maps);
		}
		
		// Runs even when err is non-zero; a null ctx throws NullPointerException here, after the
		// report has already been sent.
		mContext = ctx.getApplicationContext();
		
		return err;
	}

	@Override
	public String getOtpCommon(int otpType, String seed, String challenge,
			long movingFactor, int returnDigits, int hashTpye) {
		long startTime = System.currentTimeMillis();
		String result = null;
		int errorCode = 0;
		try {
			// seed must be non-null, since a null seed throws NullPointerException out of this
			// method with no report. The arguments differ from getOtpCommonWithSecret only in the
			// encoded seed and the last value, 0 here and 1 there.
			result = (String) EdgeNativeBridge.scpInvokeEvent(
					-1572659691,
					otpType, seed.getBytes("UTF-8"), challenge, movingFactor,
					returnDigits, hashTpye, 0);
		} catch (EdgeException e) {
			Logger.error("SEC_SDK-ttm",
					"获取Common OTP失败：",
					new TrustedException(e.getErrorCode()));
			errorCode = e.getErrorCode();
			result = null;
		} catch (UnsupportedEncodingException e) {
			// Mapped to -1 without logging, unlike the native-failure branch.
			errorCode = -1;
			result = null;
		}
		
		long endTime = System.currentTimeMillis();

		// Success is sampled with errorCode 0, and failures with the native code or -1.
		if (TrustedTerminalUtils.shouldSample(errorCode)) {
			String statusString = String.valueOf(initStatus);
			String cost = String
					.valueOf((endTime - startTime));
			String error = String.valueOf(errorCode);

			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("cost", cost);
			maps.put("error", error);

			EventReporter.report("SafeOtpModule",
					"getOtpCommon", statusString, maps);
		}
		
		return result;
	}

	@Override
	public String getOtpCommonWithSecret(int otpType, byte[] secret,
			String challenge, long movingFactor, int returnDigits,
			int hashTpye) {
		long startTime = System.currentTimeMillis();
		String result = null;
		int errorCode = 0;
		try {
			// The secret bytes go to the native layer unencoded, with a trailing 1.
			result = (String) EdgeNativeBridge.scpInvokeEvent(
					-1572659691,
					otpType, secret, challenge, movingFactor,
					returnDigits, hashTpye, 1);
		} catch (EdgeException e) {
			Logger.error("SEC_SDK-ttm",
					"获取Common OTP失败：",
					new TrustedException(e.getErrorCode()));
			errorCode = e.getErrorCode();
			result = null;
		}
		
		long endTime = System.currentTimeMillis();

		if (TrustedTerminalUtils.shouldSample(errorCode)) {
			String statusString = String.valueOf(initStatus);
			String cost = String
					.valueOf((endTime - startTime));
			String error = String.valueOf(errorCode);

			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("cost", cost);
			maps.put("error", error);

			EventReporter.report("SafeOtpModule",
					"getOtpCommon", statusString, maps);
		}
		
		return result;
	}

	private void testSteeOtpSm3(final String orgOtp, final String key, final String challenge,
								final long movingFactor, final int returnDigits) {
		// The cheap checks run first, so nothing is queued when the feature is off, creation has
		// failed or the OTP is empty; the comparison then runs off the caller's thread.
		if(!FeatureSwitch.isEnabled(FeatureSwitch.Feature.STEE_VM_OTP)) {
			return;
		}

		if(createFailed == true) {
			return;
		}

		if(TextUtils.isEmpty(orgOtp)) {
			return;
		}

		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				// Called inside each task before mEngine is checked; a null engine ends the task
				// without tracking.
				testCreateSteeInstance(mContext);
				if (mEngine == null) {
					return;
				}

				long startTime = System.currentTimeMillis();
				String steeOtp = null;
				int rtv = 0;
				boolean isEqual = false;
				try {
					// Invokes by name with String as the expected return type and the key,
					// challenge, moving factor and digits as arguments.
					steeOtp = (String) mEngine.invoke("stee_ta_c5b026a3c23ec27b120220713L",
							String.class, key, challenge, movingFactor, returnDigits);
					isEqual = orgOtp.equals(steeOtp);
				} catch (Throwable e) {
					// Any throwable becomes -100 unless it is a SteeException, whose own error
					// code is used instead.
					rtv = -100;
					if (e instanceof SteeException) {
						rtv = ((SteeException) e).errorCode;
					}
				} finally {
					Map<String, String> maps = new HashMap<String, String>();
					maps.put("stee_use_time",
							String.valueOf(System.currentTimeMillis() - startTime));
					maps.put("stee_rtv", String.valueOf(rtv));
					maps.put("stee_otp_org", orgOtp);
					// steeOtp is still null when invoke failed, and isEqual then stays false.
					maps.put("stee_otp_stee", steeOtp);
					maps.put("stee_otp_equal",
							String.valueOf(isEqual ? 1 : 0));
					EventTracker.track("stee",
							"otp_sm3_test", maps);
				}
			}
		});
	}

	private void testSteeOtpSHA1(final String orgOtp, final byte[] key,
								 final long movingFactor, final int returnDigits) {
		if(!FeatureSwitch.isEnabled(FeatureSwitch.Feature.STEE_VM_OTP)) {
			return;
		}

		if(createFailed == true) {
			return;
		}

		if(TextUtils.isEmpty(orgOtp)) {
			return;
		}

		// Needed because key.length is read inside the task.
		if(key == null) {
			return;
		}

		TaskExecutor.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				testCreateSteeInstance(mContext);
				if (mEngine == null) {
					return;
				}

				long startTime = System.currentTimeMillis();
				String steeOtp = null;
				int rtv = 0;
				boolean isEqual = false;
				try {
					steeOtp = (String) mEngine.invoke("stee_ta_c5b026a3c23ec27b220220713L",
							String.class, key, key.length, movingFactor, returnDigits);
					isEqual = orgOtp.equals(steeOtp);
				} catch (Throwable e) {
					rtv = -100;
					if (e instanceof SteeException) {
						rtv = ((SteeException) e).errorCode;
					}
				} finally {
					Map<String, String> maps = new HashMap<String, String>();
					maps.put("stee_use_time",
							String.valueOf(System.currentTimeMillis() - startTime));
					maps.put("stee_rtv", String.valueOf(rtv));
					maps.put("stee_otp_org", orgOtp);
					maps.put("stee_otp_stee", steeOtp);
					maps.put("stee_otp_equal",
							String.valueOf(isEqual ? 1 : 0));
					// The tracked map contains both OTP strings, the native return code and the
					// elapsed milliseconds.
					EventTracker.track("stee",
							"otp_sm3_sha1_test", maps);
				}
			}
		});
	}

	private void testCreateSteeInstance(Context ctx) {
	}

	@Override
	public int finitialize() {
		return 0;
	}

}
