/*
 * Stand-in for the security SDK's missing native library (libapsecsdk): the C forwarder in
 * stubs/native hands each native method of SignJNIBridge, JNIBridge, DeviceColorNativeBridge,
 * CrashGuardJNIBridge, ScanJNIBridge and ScpJNIBridge to the static method of the same name here,
 * which does the work with the JDK's crypto.
 */
package com.drabelio.stub;

import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class SecuritySdkNative {
    /** Error codes of the signing calls: not initialised, bad input. */
    public static final int NOT_INITIALISED = -2;
    public static final int BAD_INPUT = -3;

    /** The secrets a device library would hold: the signing secret and the data key. */
    private static final byte[] SECRET = random(32);
    private static final byte[] DATA_KEY = random(16);

    private static volatile byte[] salt;
    private static volatile String crashRun;
    private static volatile String crashInfo;
    private static volatile byte[] scpKey;

    private SecuritySdkNative() {
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    public static String hmacHex(byte[] key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // SignJNIBridge

    /** The salt of the user: an HMAC of the user id (null is "") under the device secret. */
    public static String initColorInfo(int type, String userId) {
        String userSalt = hmacHex(SECRET, type + "|" + (userId == null ? "" : userId));
        salt = userSalt.getBytes(StandardCharsets.US_ASCII);
        return userSalt;
    }

    public static String getColorInfo(int type, String producer, String body, int mode) throws APSecException {
        byte[] key = checkedSalt(body);
        return hmacHex(key, type + "|" + producer + "|" + body + "|" + mode);
    }

    public static String preColorInfo(int scene, String data) throws APSecException {
        byte[] key = checkedSalt(data);
        return hmacHex(key, scene + "|" + data);
    }

    private static byte[] checkedSalt(String data) throws APSecException {
        byte[] key = salt;
        if (key == null) {
            throw new APSecException(NOT_INITIALISED, "initColorInfo has not run");
        }
        if (data == null) {
            throw new APSecException(BAD_INPUT, "no data to sign");
        }
        return key;
    }

    // JNIBridge

    public static byte[] aesEncryptByte(byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(DATA_KEY, "AES"));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static String aesEncrypt(String input) {
        return Base64.getEncoder().encodeToString(aesEncryptByte(input.getBytes(StandardCharsets.UTF_8)));
    }

    // DeviceColorNativeBridge

    /** A label derived from revision, style and sign: "r<revision>-" and 16 hex digits. */
    public static String getColorLabel(int revision, String style, String sign) {
        return "r" + revision + "-" + hmacHex(SECRET, "label|" + revision + "|" + style + "|" + sign).substring(0, 16);
    }

    // CrashGuardJNIBridge: a guarded run that is started again before it was released counts as
    // a crash of that run.

    public static int initCrashGuard(Object context, String version) {
        return context == null ? -1 : 0;
    }

    public static int startCrashGuard(String version) {
        if (crashRun != null) {
            crashInfo = "run of " + crashRun + " ended without release";
        }
        crashRun = version;
        return 0;
    }

    public static boolean isCrashedBefore() {
        return crashInfo != null;
    }

    public static String getCrashInfo() {
        return crashInfo == null ? "" : crashInfo;
    }

    public static int clearCrashInfo() {
        crashInfo = null;
        return 0;
    }

    public static int releaseCrashGuard(String version) {
        crashRun = null;
        return 0;
    }

    // ScanJNIBridge: the CRC32 of the APK file at the given path, -1 when it can't be read.

    public static long doApkVerifyWork(Object param) {
        try {
            CRC32 crc = new CRC32();
            crc.update(Files.readAllBytes(new File(String.valueOf(param)).toPath()));
            return crc.getValue();
        } catch (Exception e) {
            return -1;
        }
    }

    // ScpJNIBridge: events are signed with a key made at initialisation from app, apdid and algo.

    public static int scpInitialize(Object context, String appId, String apdid, byte[] algoInfo) {
        if (context == null || appId == null) {
            return -1;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((appId + "|" + apdid).getBytes(StandardCharsets.UTF_8));
            scpKey = digest.digest(algoInfo == null ? new byte[0] : algoInfo);
            return 0;
        } catch (GeneralSecurityException e) {
            return -1;
        }
    }

    public static byte[] scpSendEvent(String eventType, String scene, byte[] eventBytes, int type) {
        byte[] key = scpKey;
        if (key == null) {
            return null;
        }
        String payload = eventBytes == null ? "" : Base64.getEncoder().encodeToString(eventBytes);
        return hmacHex(key, eventType + "|" + scene + "|" + type + "|" + payload).getBytes(StandardCharsets.US_ASCII);
    }
}
