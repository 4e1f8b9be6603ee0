/*
 * Stand-in for the native security engine behind the trusted-terminal modules, which is not in the
 * repository. scpInvokeEvent dispatches each event id that the modules send to work done with the
 * JDK; an id it does not know, or arguments it can't use, throw EdgeException with a code:
 * - keyed request signing (HMAC-SHA256 under a device secret, the app key and the auth code);
 * - the static store (values provisioned with putCustomData) and static crypto under a key named
 *   in that store (AES/CBC, IV first; Base64 text when asked);
 * - signing and verifying by key id (an RSA key pair made per id) or with PEM keys;
 * - envelopes: data under an AES/CBC session key, the session key under the master key (RSA for
 *   master algorithm 1, AES otherwise);
 * - HOTP (RFC 4226; hash type 1 is SHA-256, otherwise SHA-1; OTP type 1 counts 30 s time steps
 *   of the moving factor; a challenge is appended to the counter);
 * - engine instances made from a trusted-app image ("function=algorithm" lines) and calls of its
 *   functions; model runs checked for their memory arguments; device colour labels and info.
 */
package com.alipay.edge.legacy.impl;

import android.content.Context;

import com.alipay.apmobilesecuritysdk.tool.si.legacy.SIUtils;
import com.alipay.edge.legacy.face.EdgeException;
import com.drabelio.stub.SecuritySdkNative;
import com.drabelio.stub.StubServers;

import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class EdgeNativeBridge {
    public static final int UNKNOWN_EVENT = 1001;
    public static final int BAD_ARGUMENT = 1002;
    public static final int NO_SUCH_KEY = 1003;
    public static final int NO_SUCH_INSTANCE = 1004;

    private static final byte[] SECRET = random(32);
    private static final Map<String, String> STORE = new ConcurrentHashMap<>();
    private static final Map<String, KeyPair> KEY_PAIRS = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, String>> ENGINES = new ConcurrentHashMap<>();

    private EdgeNativeBridge() {
    }

    /** Provisions a value of the static store, as the engine's image would. */
    public static void putCustomData(String key, String value) {
        STORE.put(key, value);
    }

    /** Starts the signature-integrity check of the app and reports it through SIUtils. */
    public static int initSI(Context context, String authCode) {
        long start = System.currentTimeMillis();
        if (context == null) {
            return 1;
        }
        SIUtils.onSIVerifyPathResult(context.getApplicationInfo().sourceDir);
        SIUtils.onSIInit(0, System.currentTimeMillis(), start);
        return 0;
    }

    public static Object scpInvokeEvent(int eventId, Object... args) throws EdgeException {
        try {
            switch (eventId) {
                case 533853635:
                case -1205199742:
                    return null;
                case -1904161268:
                case -365867877:
                case 738741377:
                case -2024760659:
                    return 0;
                case 804497118:
                    return Boolean.TRUE;
                case 719963126:
                    return sign("guard", (Integer) args[0], (String) args[1], (String) args[2], (byte[]) args[3]);
                case -1278760675:
                    return trustedSign(args);
                case -924719318:
                    return STORE.get((String) args[0]);
                case -637368573:
                    return staticCrypto((Integer) args[0], (Integer) args[2], (String) args[3], (byte[]) args[4]);
                case -54889831:
                    return signature((String) args[1], (byte[]) args[2], (byte[]) args[3], (Boolean) args[4]);
                case 1980121219:
                    return verify((String) args[1], (byte[]) args[2], (byte[]) args[3], (byte[]) args[4]);
                case -1995311534:
                    return envelopeEncrypt((Integer) args[0], (byte[]) args[2], (byte[]) args[3], (byte[]) args[4], (byte[]) args[6]);
                case 607456952:
                    return envelopeDecrypt((Integer) args[0], (byte[]) args[2], (byte[]) args[3], (byte[]) args[4], (byte[]) args[7]);
                case -1572659691:
                    return otp((Integer) args[0], (byte[]) args[1], (String) args[2], (Long) args[3], (Integer) args[4], (Integer) args[5]);
                case 1559447622:
                    return runModel(args);
                case 2094307553:
                    return createEngine((String) args[0], (byte[]) args[1], (Integer) args[2]);
                case 1064552515:
                    return invokeEngine(args);
                case 985439871:
                    if (ENGINES.remove((String) args[0]) == null) {
                        throw new EdgeException(NO_SUCH_INSTANCE, "no instance " + args[0]);
                    }
                    return 0;
                case -1265978226:
                    return SecuritySdkNative.getColorLabel((Integer) args[0], (String) args[1], (String) args[2]);
                case 402313584:
                    return SecuritySdkNative.initColorInfo((Integer) args[0], null);
                case -385037678:
                    return sign("color|" + args[1] + "|" + args[4], (Integer) args[0], (String) args[2], "", (byte[]) args[3]);
                default:
                    throw new EdgeException(UNKNOWN_EVENT, "unknown event " + eventId);
            }
        } catch (EdgeException e) {
            throw e;
        } catch (Exception e) {
            throw new EdgeException(BAD_ARGUMENT, String.valueOf(e));
        }
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    private static String sign(String kind, int type, String appKey, String authCode, byte[] data) {
        byte[] key = (Base64.getEncoder().encodeToString(SECRET) + "|" + appKey + "|" + authCode).getBytes(StandardCharsets.UTF_8);
        return SecuritySdkNative.hmacHex(key, kind + "|" + type + "|" + Base64.getEncoder().encodeToString(data));
    }

    private static String trustedSign(Object[] args) throws Exception {
        int type = (Integer) args[0];
        String api = (String) args[2];
        String appKey = (String) args[3];
        byte[] data = (byte[]) args[5];
        JSONObject result = new JSONObject();
        result.put("x-djy-sign", sign("api|" + args[1] + "|" + api, type, appKey, (String) args[4], data));
        result.put("x-djy-color", SecuritySdkNative.getColorLabel(type, api, appKey));
        result.put("x-djy-ca", sign("ca|" + api, type, appKey, "", data));
        return result.toString();
    }

    private static byte[] staticCrypto(int operation, int base64, String keyName, byte[] data) throws Exception {
        String keyText = STORE.get(keyName);
        if (keyText == null) {
            throw new EdgeException(NO_SUCH_KEY, "no key " + keyName);
        }
        byte[] key = Arrays.copyOf(java.security.MessageDigest.getInstance("SHA-256")
                .digest(keyText.getBytes(StandardCharsets.UTF_8)), 16);
        if (operation == 2) {
            byte[] iv = random(16);
            byte[] sealed = aes(Cipher.ENCRYPT_MODE, key, iv, data);
            byte[] out = ByteBuffer.allocate(16 + sealed.length).put(iv).put(sealed).array();
            return base64 == 1 ? Base64.getEncoder().encode(out) : out;
        }
        byte[] in = base64 == 1 ? Base64.getDecoder().decode(data) : data;
        return aes(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 16), Arrays.copyOfRange(in, 16, in.length));
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] pemBytes(byte[] pem) {
        String text = new String(pem, StandardCharsets.US_ASCII).replaceAll("-----[A-Z ]+-----", "");
        return Base64.getMimeDecoder().decode(text);
    }

    private static synchronized KeyPair keyPair(String keyId) {
        KeyPair pair = KEY_PAIRS.get(keyId);
        if (pair == null) {
            pair = StubServers.rsaKeys();
            KEY_PAIRS.put(keyId, pair);
        }
        return pair;
    }

    private static byte[] signature(String keyId, byte[] pem, byte[] data, boolean base64) throws Exception {
        PrivateKey key = keyId != null ? keyPair(keyId).getPrivate()
                : KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pemBytes(pem)));
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(key);
        signer.update(data);
        byte[] sig = signer.sign();
        return base64 ? Base64.getEncoder().encode(sig) : sig;
    }

    private static Boolean verify(String keyId, byte[] pem, byte[] data, byte[] sig) throws Exception {
        PublicKey key = keyId != null ? keyPair(keyId).getPublic()
                : KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pemBytes(pem)));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key);
        verifier.update(data);
        try {
            return verifier.verify(sig);
        } catch (java.security.SignatureException e) {
            return Boolean.FALSE;
        }
    }

    private static byte[] wrap(int mode, int masterAlgo, byte[] masterKey, byte[] data) throws Exception {
        Key key;
        Cipher cipher;
        if (masterAlgo == 1) {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            key = mode == Cipher.ENCRYPT_MODE ? factory.generatePublic(new X509EncodedKeySpec(masterKey))
                    : factory.generatePrivate(new PKCS8EncodedKeySpec(masterKey));
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } else {
            key = new SecretKeySpec(masterKey, "AES");
            cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        }
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }

    private static String envelopeEncrypt(int masterAlgo, byte[] masterKey, byte[] sessionKey, byte[] iv, byte[] clear) throws Exception {
        byte[] session = sessionKey != null && sessionKey.length > 0 ? sessionKey : random(16);
        byte[] vector = iv != null && iv.length == 16 ? iv : random(16);
        JSONObject result = new JSONObject();
        Base64.Encoder base64 = Base64.getEncoder();
        result.put("key", base64.encodeToString(wrap(Cipher.ENCRYPT_MODE, masterAlgo, masterKey, session)));
        result.put("iv", base64.encodeToString(vector));
        result.put("data", base64.encodeToString(aes(Cipher.ENCRYPT_MODE, session, vector, clear)));
        return result.toString();
    }

    private static String envelopeDecrypt(int masterAlgo, byte[] masterKey, byte[] wrappedKey, byte[] iv, byte[] sealed) throws Exception {
        byte[] session = wrap(Cipher.DECRYPT_MODE, masterAlgo, masterKey, wrappedKey);
        JSONObject result = new JSONObject();
        result.put("data", Base64.getEncoder().encodeToString(aes(Cipher.DECRYPT_MODE, session, iv, sealed)));
        return result.toString();
    }

    /** RFC 4226 HOTP over the counter (and challenge), truncated to digits. */
    private static String otp(int otpType, byte[] key, String challenge, long movingFactor, int digits, int hashType) throws Exception {
        if (digits < 4 || digits > 10 || key == null || key.length == 0) {
            throw new EdgeException(BAD_ARGUMENT, "bad otp arguments");
        }
        long counter = otpType == 1 ? movingFactor / 30 : movingFactor;
        byte[] extra = challenge == null ? new byte[0] : challenge.getBytes(StandardCharsets.UTF_8);
        String algorithm = hashType == 1 ? "HmacSHA256" : "HmacSHA1";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8 + extra.length).putLong(counter).put(extra).array());
        int offset = hash[hash.length - 1] & 0xf;
        long binary = ((hash[offset] & 0x7fL) << 24) | ((hash[offset + 1] & 0xffL) << 16)
                | ((hash[offset + 2] & 0xffL) << 8) | (hash[offset + 3] & 0xffL);
        String code = String.valueOf(binary % (long) Math.pow(10, digits));
        return "0".repeat(digits - code.length()) + code;
    }

    private static Integer runModel(Object[] args) throws EdgeException {
        for (int i = 1; i < args.length; i += 2) {
            long address = (Long) args[i];
            int size = (Integer) args[i + 1];
            if (address == 0 && size > 0 || size < 0) {
                throw new EdgeException(BAD_ARGUMENT, "bad memory region " + i / 2);
            }
        }
        return 0;
    }

    private static Integer createEngine(String name, byte[] image, int heap) throws EdgeException {
        if (heap <= 0 || image == null) {
            throw new EdgeException(BAD_ARGUMENT, "bad heap or image");
        }
        Map<String, String> functions = new HashMap<>();
        for (String line : new String(image, StandardCharsets.UTF_8).split("\n")) {
            int eq = line.indexOf('=');
            if (!line.startsWith("#") && eq > 0) {
                functions.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        ENGINES.put(name, functions);
        return 0;
    }

    private static Object invokeEngine(Object[] args) throws Exception {
        Map<String, String> functions = ENGINES.get((String) args[0]);
        if (functions == null) {
            throw new EdgeException(NO_SUCH_INSTANCE, "no instance " + args[0]);
        }
        String algorithm = functions.get((String) args[1]);
        if (!"hotp-sha1".equals(algorithm) || !String.class.getName().equals(args[2])) {
            throw new EdgeException(UNKNOWN_EVENT, "no function " + args[1] + " of " + args[2]);
        }
        byte[] key = Arrays.copyOf((byte[]) args[3], (Integer) args[4]);
        return otp(0, key, null, (Long) args[5], (Integer) args[6], 0);
    }
}
