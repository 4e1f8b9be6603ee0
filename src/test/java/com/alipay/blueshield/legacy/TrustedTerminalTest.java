package com.alipay.blueshield.legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alipay.alipaysecuritysdk.modules.y.UserIdStore;
import com.alipay.edge.legacy.face.EdgeException;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrustedTerminalTest {
    private static final byte[] RFC4226_SECRET = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
    private final Context context = RuntimeEnvironment.getApplication();

    @SuppressWarnings("unchecked")
    private <T> T module(Class<T> type) {
        return (T) TrustedTerminalManager.getInstance(context, "auth-1").getModule(type);
    }

    @Test
    public void a_managerNeedsNativeInit() {
        assertNull(TrustedTerminalManager.getInstance(null, "auth-0"));
        TrustedTerminalManager manager = TrustedTerminalManager.getInstance(context, "auth-1");
        assertNotNull(manager);
        assertEquals("auth-1", TrustedTerminalManager.getInitedAuthoCode());
        assertNull(manager.getModule(null));
        assertNull(manager.getModule(Runnable.class));
        assertTrue(manager.getModule(IStaticStoreModule.class) instanceof StaticStoreModule);

        // While the SDK has no context the envelope module's init fails (no crypto instance): it
        // is not handed out, and the next call builds it again.
        Context saved = UserIdStore.getInstance().context;
        UserIdStore.getInstance().context = null;
        try {
            assertNull(manager.getModule(IEvelopeCryptoModule.class));
        } finally {
            UserIdStore.getInstance().context = saved;
        }
        assertNotNull(manager.getModule(IEvelopeCryptoModule.class));
    }

    @Test
    public void requestSignatureHeaders() {
        ITrustedSignatureModule signer = module(ITrustedSignatureModule.class);
        HashMap<String, Object> params = new HashMap<>();
        params.put("signType", 0);
        params.put("appKey", "app-key");
        params.put("signData", "a=1&b=2");
        HashMap<String, String> first = signer.getSign(params);
        assertEquals("0", first.get("x-djy-error"));
        assertEquals(first.get("x-djy-sign"), signer.getSign(params).get("x-djy-sign"));
        params.put("signData", "a=1&b=3");
        assertNotEquals(first.get("x-djy-sign"), signer.getSign(params).get("x-djy-sign"));

        params.put("signType", 4);
        params.put("api", "order.create");
        HashMap<String, String> trusted = signer.getSign(params);
        assertEquals("0", trusted.get("x-djy-error"));
        assertFalse(trusted.get("x-djy-ca").isEmpty());

        params.put("signType", 9);
        assertEquals("402", signer.getSign(params).get("x-djy-error"));
        params.remove("signData");
        assertEquals("401", signer.getSign(params).get("x-djy-error"));
    }

    @Test
    public void staticStoreAndCryptoUnderANamedKey() {
        EdgeNativeBridge.putCustomData("aes-key", "key text");
        assertEquals("key text", module(IStaticStoreModule.class).getCustomData("aes-key", null));
        IStaticCryptoModule crypto = module(IStaticCryptoModule.class);
        String sealed = crypto.encryptStringBase64(0, "aes-key", "hello", null);
        assertEquals("hello", crypto.decryptStringBase64(0, "aes-key", sealed, null));
        byte[] raw = crypto.encrypt(0, "aes-key", new byte[]{1, 2, 3}, null);
        assertArrayEquals(new byte[]{1, 2, 3}, crypto.decrypt(0, "aes-key", raw, null));
        assertNull(crypto.encrypt(0, "no-such-key", new byte[]{1}, null));
    }

    @Test
    public void safeSignatureByKeyIdAndPem() throws Exception {
        ISafeSignatureModule signer = module(ISafeSignatureModule.class);
        byte[] data = "payload".getBytes(StandardCharsets.UTF_8);
        byte[] sig = signer.sign(1, "key-a", data);
        assertTrue(signer.verify(1, "key-a", data, sig));
        assertFalse(signer.verify(1, "key-a", "other".getBytes(StandardCharsets.UTF_8), sig));
        assertTrue(signer.verify(1, "key-a", data, Base64.getDecoder().decode(signer.signString(1, "key-a", "payload"))));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        byte[] privatePem = ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----").getBytes(StandardCharsets.US_ASCII);
        byte[] publicPem = ("-----BEGIN PUBLIC KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPublic().getEncoded())
                + "\n-----END PUBLIC KEY-----").getBytes(StandardCharsets.US_ASCII);
        assertTrue(signer.verify(1, publicPem, data, signer.sign(1, privatePem, data)));
        assertNull(signer.sign(1, "not a key".getBytes(StandardCharsets.US_ASCII), data));
    }

    @Test
    public void dynamicCryptoRoundTrip() {
        IDynamicCryptoModule crypto = module(IDynamicCryptoModule.class);
        byte[] sealed = crypto.encrypt("secret".getBytes(StandardCharsets.UTF_8));
        assertEquals("secret", new String(crypto.decrypt(sealed), StandardCharsets.UTF_8));
        assertNull(crypto.encrypt(null));
    }

    @Test
    public void envelopeWithAesAndRsaMasterKeys() throws Exception {
        IEvelopeCryptoModule envelope = module(IEvelopeCryptoModule.class);
        EvelopeCryptoParams aes = new EvelopeCryptoParams();
        aes.masterKey = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        assertEquals("clear", open(envelope, aes, envelope.encrypt(aes, "clear".getBytes(StandardCharsets.UTF_8))));

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        EvelopeCryptoParams rsa = new EvelopeCryptoParams();
        rsa.masterAlgo = 1;
        rsa.masterKey = pair.getPublic().getEncoded();
        EvelopeCryptoResult sealed = envelope.encrypt(rsa, "clear".getBytes(StandardCharsets.UTF_8));
        rsa.masterKey = pair.getPrivate().getEncoded();
        assertEquals("clear", open(envelope, rsa, sealed));
        assertNull(envelope.encrypt(rsa, new byte[0]));
    }

    private static String open(IEvelopeCryptoModule envelope, EvelopeCryptoParams params, EvelopeCryptoResult sealed) {
        assertEquals(0, sealed.errorCode);
        params.sessionKey = sealed.sessionKey;
        params.seesionIV = sealed.seesionIV;
        EvelopeCryptoResult opened = envelope.decrypt(params, sealed.cryptoData);
        assertEquals(0, opened.errorCode);
        return new String(opened.cryptoData, StandardCharsets.UTF_8);
    }

    @Test
    public void otpFollowsRfc4226() {
        ISafeOtpModule otp = module(ISafeOtpModule.class);
        assertEquals("755224", otp.getOtpCommonWithSecret(0, RFC4226_SECRET, null, 0, 6, 0));
        assertEquals("287082", otp.getOtpCommon(0, "12345678901234567890", null, 1, 6, 0));
        assertNull(otp.getOtpCommonWithSecret(0, RFC4226_SECRET, null, 1, 2, 0));
    }

    @Test
    public void modelRunChecksItsMemory() throws Exception {
        IModelProtectModule model = module(IModelProtectModule.class);
        assertEquals(0, model.nnSecRunStee(1, 100, 8, 200, 8, 0, 0, 300, 8));
        try {
            model.nnSecRunStee(1, 0, 8, 200, 8, 0, 0, 300, 8);
            fail();
        } catch (EdgeException expected) {
            assertEquals(EdgeNativeBridge.BAD_ARGUMENT, expected.getErrorCode());
        }
    }

    @Test
    public void trustedEngineRunsTheTrustedAppOfItsAsset() throws Exception {
        ITrustedEngineModule engines = module(ITrustedEngineModule.class);
        ITrustedEngineModule.ITrustedEngine engine = engines.createEngine(context, "card", "aid");
        String code = engine.invoke("stee_ta_c5b026a3c23ec27b220220713L", String.class,
                RFC4226_SECRET, RFC4226_SECRET.length, 1L, 6);
        assertEquals("287082", code);
        try {
            engine.invoke("no_such_function", String.class);
            fail();
        } catch (TrustedException expected) {
        }
        assertTrue(engines.destroyEngine(engine));
        try {
            engine.invoke("stee_ta_c5b026a3c23ec27b220220713L", String.class, RFC4226_SECRET, 20, 1L, 6);
            fail();
        } catch (TrustedException expected) {
            assertEquals(15, expected.getErrorCode());
        }
    }

    @Test
    public void deviceColorModule() throws Exception {
        IDeviceColorModule color = module(IDeviceColorModule.class);
        assertTrue(color.getColorLabel(1).startsWith("r1-"));
        assertEquals(1, color.initColorInfo(0));
        String info = color.getColorInfo(0, "producer", "body", null);
        assertEquals(64, info.length());
        assertNotEquals(info, color.getColorInfo(0, "producer", "other", null));
    }
}
