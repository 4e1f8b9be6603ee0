/*
 * Stand-in for the project's missing native libraries: each JNI function below hands its call to
 * the static method of the same name and signature in a Java stand-in class of stubs/java, which
 * does the work. Built by pom.xml into target/native under the library names that the loaders load.
 */
#include <jni.h>

#define SDK "com/drabelio/stub/SecuritySdkNative"
#define BIO "com/drabelio/stub/BioCryptoNative"

#define STR "Ljava/lang/String;"
#define CTX "Landroid/content/Context;"
#define PUB "Ljava/security/interfaces/RSAPublicKey;"
#define PRI "Ljava/security/interfaces/RSAPrivateKey;"

/* Looks up the stand-in method; a failed lookup leaves its Java exception pending. */
static jmethodID stub(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *out) {
    *out = (*env)->FindClass(env, cls);
    return *out == NULL ? NULL : (*env)->GetStaticMethodID(env, *out, name, sig);
}

#define FORWARD(KIND, CLS, NAME, SIG, ...) \
    jclass c; \
    jmethodID m = stub(env, CLS, NAME, SIG, &c); \
    if (m == NULL) return 0; \
    return (*env)->CallStatic##KIND##Method(env, c, m, __VA_ARGS__);

#define FORWARD0(KIND, CLS, NAME, SIG) \
    jclass c; \
    jmethodID m = stub(env, CLS, NAME, SIG, &c); \
    if (m == NULL) return 0; \
    return (*env)->CallStatic##KIND##Method(env, c, m);

/* sign.legacy.bridge.SignJNIBridge */
#define SIGN(name) Java_com_alipay_alipaysecuritysdk_sign_legacy_bridge_SignJNIBridge_##name
JNIEXPORT jstring JNICALL SIGN(getColorInfo)(JNIEnv *env, jclass k, jint type, jstring producer, jstring body, jint mode) {
    FORWARD(Object, SDK, "getColorInfo", "(I" STR STR "I)" STR, type, producer, body, mode)
}
JNIEXPORT jstring JNICALL SIGN(initColorInfo)(JNIEnv *env, jclass k, jint type, jstring userId) {
    FORWARD(Object, SDK, "initColorInfo", "(I" STR ")" STR, type, userId)
}
JNIEXPORT jstring JNICALL SIGN(preColorInfo)(JNIEnv *env, jclass k, jint scene, jstring data) {
    FORWARD(Object, SDK, "preColorInfo", "(I" STR ")" STR, scene, data)
}

/* common.legacy.crypto.bridge.JNIBridge */
#define CRYPTO(name) Java_com_alipay_alipaysecuritysdk_common_legacy_crypto_bridge_JNIBridge_##name
JNIEXPORT jstring JNICALL CRYPTO(aesEncrypt)(JNIEnv *env, jclass k, jstring input) {
    FORWARD(Object, SDK, "aesEncrypt", "(" STR ")" STR, input)
}
JNIEXPORT jbyteArray JNICALL CRYPTO(aesEncryptByte)(JNIEnv *env, jclass k, jbyteArray data) {
    FORWARD(Object, SDK, "aesEncryptByte", "([B)[B", data)
}

/* devicecolor.legacy.bridge.DeviceColorNativeBridge */
JNIEXPORT jstring JNICALL Java_com_alipay_alipaysecuritysdk_devicecolor_legacy_bridge_DeviceColorNativeBridge_getColorLabel(
        JNIEnv *env, jclass k, jint revision, jstring style, jstring sign) {
    FORWARD(Object, SDK, "getColorLabel", "(I" STR STR ")" STR, revision, style, sign)
}

/* common.legacy.guard.bridge.CrashGuardJNIBridge */
#define GUARD(name) Java_com_alipay_alipaysecuritysdk_common_legacy_guard_bridge_CrashGuardJNIBridge_##name
JNIEXPORT jint JNICALL GUARD(initCrashGuard)(JNIEnv *env, jclass k, jobject context, jstring version) {
    FORWARD(Int, SDK, "initCrashGuard", "(Ljava/lang/Object;" STR ")I", context, version)
}
JNIEXPORT jint JNICALL GUARD(startCrashGuard)(JNIEnv *env, jclass k, jstring version) {
    FORWARD(Int, SDK, "startCrashGuard", "(" STR ")I", version)
}
JNIEXPORT jboolean JNICALL GUARD(isCrashedBefore)(JNIEnv *env, jclass k) {
    FORWARD0(Boolean, SDK, "isCrashedBefore", "()Z")
}
JNIEXPORT jstring JNICALL GUARD(getCrashInfo)(JNIEnv *env, jclass k) {
    FORWARD0(Object, SDK, "getCrashInfo", "()" STR)
}
JNIEXPORT jint JNICALL GUARD(clearCrashInfo)(JNIEnv *env, jclass k) {
    FORWARD0(Int, SDK, "clearCrashInfo", "()I")
}
JNIEXPORT jint JNICALL GUARD(releaseCrashGuard)(JNIEnv *env, jclass k, jstring version) {
    FORWARD(Int, SDK, "releaseCrashGuard", "(" STR ")I", version)
}

/* scan.legacy.bridge.ScanJNIBridge */
JNIEXPORT jlong JNICALL Java_com_alipay_alipaysecuritysdk_scan_legacy_bridge_ScanJNIBridge_doApkVerifyWork(
        JNIEnv *env, jclass k, jobject param) {
    FORWARD(Long, SDK, "doApkVerifyWork", "(Ljava/lang/Object;)J", param)
}

/* scp.legacy.bridge.ScpJNIBridge */
#define SCP(name) Java_com_alipay_alipaysecuritysdk_scp_legacy_bridge_ScpJNIBridge_##name
JNIEXPORT jint JNICALL SCP(scpInitialize)(JNIEnv *env, jclass k, jobject context, jstring appId, jstring apdid, jbyteArray algo) {
    FORWARD(Int, SDK, "scpInitialize", "(Ljava/lang/Object;" STR STR "[B)I", context, appId, apdid, algo)
}
JNIEXPORT jbyteArray JNICALL SCP(scpSendEvent)(JNIEnv *env, jclass k, jstring type, jstring scene, jbyteArray bytes, jint kind) {
    FORWARD(Object, SDK, "scpSendEvent", "(" STR STR "[BI)[B", type, scene, bytes, kind)
}

/* mobile.security.bio.security.lite.AESEncrypt (overloaded: long JNI names) */
#define AES(name) Java_com_alipay_mobile_security_bio_security_lite_AESEncrypt_##name
JNIEXPORT jbyteArray JNICALL AES(encrypt___3B_3B)(JNIEnv *env, jclass k, jbyteArray data, jbyteArray key) {
    FORWARD(Object, BIO, "encrypt", "([B[B)[B", data, key)
}
JNIEXPORT jbyteArray JNICALL AES(encrypt__Ljava_lang_String_2Ljava_lang_String_2)(JNIEnv *env, jclass k, jstring data, jstring key) {
    FORWARD(Object, BIO, "encrypt", "(" STR STR ")[B", data, key)
}
JNIEXPORT jbyteArray JNICALL AES(decrypt___3BLjava_lang_String_2)(JNIEnv *env, jclass k, jbyteArray data, jstring key) {
    FORWARD(Object, BIO, "decrypt", "([B" STR ")[B", data, key)
}
JNIEXPORT jbyteArray JNICALL AES(decrypt___3B_3B)(JNIEnv *env, jclass k, jbyteArray data, jbyteArray key) {
    FORWARD(Object, BIO, "decrypt", "([B[B)[B", data, key)
}

/* mobile.security.bio.security.lite.RSAEncrypt */
#define RSA(name) Java_com_alipay_mobile_security_bio_security_lite_RSAEncrypt_##name
JNIEXPORT jobject JNICALL RSA(loadPublicKeyByStr)(JNIEnv *env, jclass k, jstring text) {
    FORWARD(Object, BIO, "loadPublicKeyByStr", "(" STR ")" PUB, text)
}
JNIEXPORT jobject JNICALL RSA(loadPrivateKeyByStr)(JNIEnv *env, jclass k, jstring text) {
    FORWARD(Object, BIO, "loadPrivateKeyByStr", "(" STR ")" PRI, text)
}
JNIEXPORT jbyteArray JNICALL RSA(encrypt__Ljava_security_interfaces_RSAPublicKey_2_3B)(JNIEnv *env, jclass k, jobject key, jbyteArray data) {
    FORWARD(Object, BIO, "encrypt", "(" PUB "[B)[B", key, data)
}
JNIEXPORT jbyteArray JNICALL RSA(encrypt__Ljava_security_interfaces_RSAPrivateKey_2_3B)(JNIEnv *env, jclass k, jobject key, jbyteArray data) {
    FORWARD(Object, BIO, "encrypt", "(" PRI "[B)[B", key, data)
}
JNIEXPORT jbyteArray JNICALL RSA(decrypt)(JNIEnv *env, jclass k, jobject key, jbyteArray data) {
    FORWARD(Object, BIO, "decrypt", "(" PRI "[B)[B", key, data)
}

/* zoloz.hardware.camera2.SmileCamera (libndk_camera): instance natives, forwarded to the device stand-in */
#define CAM "com/drabelio/stub/NdkCameraDevice"
#define SMILE(name) Java_com_alipay_zoloz_hardware_camera2_SmileCamera_##name
#define FORWARDV(CLS, NAME, SIG, ...) \
    jclass c; \
    jmethodID m = stub(env, CLS, NAME, SIG, &c); \
    if (m != NULL) (*env)->CallStaticVoidMethod(env, c, m, __VA_ARGS__);
JNIEXPORT jlong JNICALL SMILE(nativeSetup)(JNIEnv *env, jobject self, jobject cameraRef, jint cameraId) {
    FORWARD(Long, CAM, "nativeSetup", "(Ljava/lang/Object;I)J", cameraRef, cameraId)
}
JNIEXPORT void JNICALL SMILE(nativeSetRequestIndices)(JNIEnv *env, jobject self, jlong camera, jint indices) {
    FORWARDV(CAM, "nativeSetRequestIndices", "(JI)V", camera, indices)
}
/* The preview surface is drawn by no renderer here: nothing to hand on. */
JNIEXPORT void JNICALL SMILE(setNativeSurfaces)(JNIEnv *env, jobject self, jlong camera, jobject preview, jobject face, jobject code) {
}
JNIEXPORT void JNICALL SMILE(nativeStartPreview)(JNIEnv *env, jobject self, jlong camera, jboolean start) {
    FORWARDV(CAM, "nativeStartPreview", "(JZ)V", camera, start)
}
JNIEXPORT void JNICALL SMILE(nativeRelease)(JNIEnv *env, jobject self, jlong camera) {
    FORWARDV(CAM, "nativeRelease", "(J)V", camera)
}
JNIEXPORT jstring JNICALL SMILE(nativeGetSupportedImageFormat)(JNIEnv *env, jobject self, jlong camera, jint format) {
    FORWARD(Object, CAM, "nativeGetSupportedImageFormat", "(JI)" STR, camera, format)
}
JNIEXPORT jboolean JNICALL SMILE(setNativeDataInfo)(JNIEnv *env, jobject self, jlong camera, jint indices, jint w, jint h, jint fmt) {
    FORWARD(Boolean, CAM, "setNativeDataInfo", "(JIIII)Z", camera, indices, w, h, fmt)
}
