/*
 * Wraps native envelope encryption and decryption behind EdgeNativeBridge. initialize queries a
 * native status and looks up a CryptoInstance from CryptoManager. The public encrypt and decrypt
 * overloads check their input and hand algorithm ids, keys, IV and data to private helpers. The
 * helpers call the bridge and unpack a JSON reply of Base64 fields into an EvelopeCryptoResult.
 * initStatus is the shared state: initialize sets it, and every sampled EventReporter report sends
 * it as the status string, so reports made before initialize show -1.
 */
package com.alipay.blueshield.legacy;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.encode.Base64Encode;
import com.alipay.alipaysecuritysdk.modules.y.CryptoInstance;
import com.alipay.alipaysecuritysdk.modules.y.CryptoManager;
import com.alipay.alipaysecuritysdk.modules.y.Logger;
import com.alipay.alipaysecuritysdk.modules.y.EventReporter;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EvelopeCryptoModule implements IEvelopeCryptoModule {
	
	/**
	 * Field names expected in the JSON string the native layer returns; each value is Base64 text.
	 */
	private final static String SESSION_KEY = "key";
	private final static String SESSION_IV = "iv";
	private final static String CRYPTO_DATA = "data";
	
	/**
	 * Set by initialize; a null lookup result makes initialize return -2.
	 */
	CryptoInstance cryptoInstance = null;
	
	/**
	 * Stays -1 until the native status call in initialize returns, and keeps its previous value if
	 * that call throws.
	 */
	private int initStatus = -1;
	
	@Override
	public int initialize(Context ctx) {
		long startTime = System.currentTimeMillis();
		int err = 0;
		int invokeErr = -1;
		
		try {
			initStatus = (Integer) EdgeNativeBridge.scpInvokeEvent(-1904161268);
		} catch (EdgeException ex) {
			// The exception's code becomes the candidate error, used only if initStatus is
			// non-zero.
			invokeErr = ex.getErrorCode();
		}
		
		// a non-zero init status reports the invoke error (or -1 if the call itself succeeded)
		if (initStatus != 0) {
			err = invokeErr;
		}
		
		cryptoInstance = CryptoManager.getInstance()
				.getCryptoInstance();
		// A missing crypto instance overrides any invoke error: an invoke error of 5 plus a null
		// instance gives -2.
		if (cryptoInstance == null) {
			err = -2;
		}
		
		if (err != 0) {
			Logger.error("SEC_SDK-ttm", "信封加解密初始化失败：",
					new TrustedException(err));
		}
		
		long endTime = System.currentTimeMillis();

		// Sampling depends on err; the report carries initStatus as status and the elapsed
		// milliseconds as cost.
		if (TrustedTerminalUtils.shouldSample(err)) {
			String statusString = String.valueOf(initStatus);
			String cost = String
					.valueOf((endTime - startTime));
			String error = String.valueOf(err);

			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("cost", cost);
			maps.put("error", error);

			EventReporter.report("EvelopeCryptoModule",
					"initialize", statusString, maps);
		}
		
		return err;
	}

	@Override
	public int finitialize() {
		return 0;
	}

	@Override
	public EvelopeCryptoResult encrypt(EvelopeCryptoParams params,
			byte[] clearData) {
		// Delegates with an empty extra string, so both overloads reach the same native call.
		return encrypt(params, "", clearData);
	}

	@Override
	public EvelopeCryptoResult encrypt(EvelopeCryptoParams params,
			String extra, byte[] clearData) {
		// Null params, null data or zero-length data return null, not a result with an error code,
		// and nothing is logged or reported; callers must handle null.
		if (params == null || clearData == null || clearData.length == 0) {
			return null;
		}
		
		// The session key is passed into the helper's validationFactor parameter.
		return doEncrypt(params.masterAlgo, params.sessionAlgo, extra,
				params.masterKey, params.sessionKey,
				params.seesionIV, clearData);
	}

	@Override
	public EvelopeCryptoResult decrypt(EvelopeCryptoParams params,
			byte[] cryptoData) {
		return decrypt(params, "", cryptoData);
	}

	@Override
	public EvelopeCryptoResult decrypt(EvelopeCryptoParams params,
			String extra, byte[] cryptoData) {
		if (params == null || cryptoData == null || cryptoData.length == 0) {
			return null;
		}
		
		// Unlike encrypt, decrypt also forwards params.sessionFactor to the native call.
		return doDecrypt(params.masterAlgo,
				params.sessionAlgo, extra, params.masterKey,
				params.sessionKey, params.seesionIV,
				params.sessionFactor, cryptoData);
	}
	
	private EvelopeCryptoResult doEncrypt(int masterAlg, int sessionAlg,
			String extra, byte[] masterKey, byte[] validationFactor,
			byte[] iv, byte[] clearData) {
		EvelopeCryptoResult result = new EvelopeCryptoResult();
		// Preset to -1 so every early return below reports failure to the caller.
		result.errorCode = -1;
		long startTime = System.currentTimeMillis();
		try {
			// A reply that is not a String throws ClassCastException, which the generic catch
			// below handles, leaving errorCode -1.
			String jsonClearKeyIV = (String) EdgeNativeBridge.scpInvokeEvent(
					-1995311534, masterAlg, 
					sessionAlg, masterKey, validationFactor, iv, extra, clearData);
			
			JSONObject obj;
			try {
				obj = new JSONObject(jsonClearKeyIV);
			} catch (JSONException e) {
				e.printStackTrace();
				obj = null;
			}
			
			// an unparsable or incomplete response returns without reporting
			if (obj == null) {
				return result;
			}
			
			// optString returns an empty string for a missing key, so the length checks below
			// catch absent fields.
			String key = obj.optString(SESSION_KEY);
			String ivStr = obj.optString(SESSION_IV);
			String cryptoDataStr = obj.optString(CRYPTO_DATA);
			// Fields are decoded in the order key, iv, data, and each missing one returns at once.
			// For example, if key and iv are present but data is empty, the result holds
			// sessionKey and seesionIV, has no cryptoData, and keeps errorCode -1.
			if (key == null || key.length() == 0) {
				return result;
			}
			result.sessionKey = Base64Encode.decode(key);
			if (ivStr == null || ivStr.length() == 0) {
				return result;
			}
			result.seesionIV = Base64Encode.decode(ivStr);
			if (cryptoDataStr == null || cryptoDataStr.length() == 0) {
				return result;
			}
			result.cryptoData = Base64Encode.decode(cryptoDataStr);
			// Success is marked only after all three fields have been decoded.
			result.errorCode = 0;
		} catch (EdgeException ex) {
			result.errorCode = ex.getErrorCode();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		if (result.errorCode != 0) {
			Logger.error("SEC_SDK-ttm", "信封加解密加密失败：",
					new TrustedException(result.errorCode));
		}
		
		long endTime = System.currentTimeMillis();

		if (TrustedTerminalUtils.shouldSample(result.errorCode)) {
			String statusString = String.valueOf(initStatus);
			String cost = String
					.valueOf((endTime - startTime));
			String error = String.valueOf(result.errorCode);
			// Reports the length of the plaintext input, not of the ciphertext.
			String length = String.valueOf(clearData.length);

			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("cost", cost);
			maps.put("error", error);
			maps.put("length", length);

			EventReporter.report("EvelopeCryptoModule",
					"encrypt", statusString, maps);
		}

		return result;
	}
	
	private EvelopeCryptoResult doDecrypt(int masterAlg, int sessionAlg,
			String extra, byte[] masterKey, byte[] clearKey,
			byte[] clearIV, byte[] sessionFactor, byte[] cryptoData) {
		// Unlike doEncrypt, errorCode is not preset here; only the catch and success paths assign
		// it.
		EvelopeCryptoResult result = new EvelopeCryptoResult();
		long startTime = System.currentTimeMillis();
		try {
			String jsonNewClearData = (String) EdgeNativeBridge.scpInvokeEvent(
					607456952, masterAlg, sessionAlg,
					masterKey, clearKey, clearIV, sessionFactor, extra, cryptoData);
			
			JSONObject obj;
			try {
				obj = new JSONObject(jsonNewClearData);
			} catch (JSONException e) {
				e.printStackTrace();
				obj = null;
			}
			
			// an unparsable response returns without reporting
			if (obj == null) {
				return result;
			}
			
			// Only the data field is read; the reply carries no key or IV.
			String base64 = obj.optString(CRYPTO_DATA);
			result.cryptoData = Base64Encode.decode(base64);
			// Success is marked as soon as decoding returns without throwing.
			result.errorCode = 0;
		} catch (EdgeException ex) {
			result.errorCode = ex.getErrorCode();
		} catch (Exception e){
			e.printStackTrace();
		}
		
		if (result.errorCode != 0) {
			Logger.error("SEC_SDK-ttm", "信封加解密解密失败：",
					new TrustedException(result.errorCode));
		}
		
		long endTime = System.currentTimeMillis();

		if (TrustedTerminalUtils.shouldSample(result.errorCode)) {
			String statusString = String.valueOf(initStatus);
			String cost = String
					.valueOf((endTime - startTime));
			String error = String.valueOf(result.errorCode);
			// Reports the length of the ciphertext input.
			String length = String.valueOf(cryptoData.length);

			HashMap<String, String> maps = new HashMap<String, String>();
			maps.put("cost", cost);
			maps.put("error", error);
			maps.put("length", length);

			EventReporter.report("EvelopeCryptoModule",
					"decrypt", statusString, maps);
		}
		
		return result;
	}

}
