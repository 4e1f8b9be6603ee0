package com.drabelio.example;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.config.Configuration;
import com.alipay.alipaysecuritysdk.common.legacy.encode.HexEncode;
import com.alipay.alipaysecuritysdk.face.legacy.APDID;
import com.alipay.alipaysecuritysdk.face.legacy.APDevSecInfo;
import com.alipay.alipaysecuritysdk.face.legacy.APSceneRisk;
import com.alipay.alipaysecuritysdk.face.legacy.APSecuritySdk;
import com.alipay.alipaysecuritysdk.face.legacy.APSign;
import com.alipay.blueshield.legacy.ISafeOtpModule;
import com.alipay.blueshield.legacy.IStaticCryptoModule;
import com.alipay.blueshield.legacy.IStaticStoreModule;
import com.alipay.blueshield.legacy.ITrustedSignatureModule;
import com.alipay.blueshield.legacy.TrustedTerminalManager;
import com.alipay.edge.legacy.impl.EdgeNativeBridge;
import com.alipay.zoloz.hardware.camera2.DegradeUtil;
import com.drabelio.stack.lite.aplog.BehaviorLog;
import com.drabelio.stack.lite.aplog.LoggerFactory;
import com.drabelio.stack.lite.aplog.core.ConfigManager;
import com.drabelio.stack.lite.aplog.core.ILogContext;
import com.drabelio.stub.LogServer;
import com.drabelio.stub.TokenGatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The example host: does the host app's part under Robolectric. Not a test; each method is one
 * start, chosen with {@code mvn -Pexample test -Dstart=<method>}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private static void print(String label, Object value) {
        System.out.println("[example] " + label + ": " + value);
    }

    /** A HexEncode round trip and the NDK camera degrade flag. */
    @Test
    public void basics() {
        byte[] data = "drabelio".getBytes();
        String hex = new String(HexEncode.encode(data));
        print("hex", hex);
        print("decoded", new String(HexEncode.decode(hex)));
        Context ctx = RuntimeEnvironment.getApplication();
        print("ndk camera allowed", DegradeUtil.get(ctx));
        DegradeUtil.addErrorCnt(ctx);
        DegradeUtil.put(ctx);
        print("errors", DegradeUtil.getErrorCnt(ctx));
        print("ndk camera allowed after degrade", DegradeUtil.get(ctx));
    }

    /** Inits the security SDK against the stand-in gateway and gets a device token for two apps. */
    @Test
    public void token() throws Exception {
        try (TokenGatewayServer gateway = new TokenGatewayServer()) {
            Context ctx = RuntimeEnvironment.getApplication();
            for (String app : new String[]{"shop", "bank"}) {
                gateway.allowApp(app, app + "-key");
                APSecuritySdk.getInstance()
                        .configuration(Configuration.createConfiguration(gateway.gateway(), 0))
                        .init(ctx, app, "biz-token-of-" + app);
                Map<String, String> params = new HashMap<>();
                params.put("appKeyClient", app + "-key");
                CompletableFuture<String> done = new CompletableFuture<>();
                APDID.initToken(app, params, (success, result, code) ->
                        done.complete("code " + code + ", apdidToken " + result.apdidToken + ", apdid " + result.apdid
                                + ", clientKey " + result.clientKey));
                print(app, done.get(30, TimeUnit.SECONDS));
                print(app + " token issued by the gateway", gateway.issuedTokens.get(app));
            }
        }
    }

    /** After init: signs two bodies, builds a scene-risk JSON and collects the device security info. */
    @Test
    public void sign() throws Exception {
        APSecuritySdk.getInstance().setUserId("user-42");
        APSecuritySdk.getInstance().init(RuntimeEnvironment.getApplication(), "shop", "biz-token-of-shop");
        for (String body : new String[]{"{\"amount\":10}", "{\"amount\":11}"}) {
            print("signature of " + body, APSign.getColorInfo(body, null));
        }
        print("scene risk", APSceneRisk.getSceneRisk("shop", 3, "biz-token-of-shop", "order-sign", null));
        print("device security info", APDevSecInfo.getDevSecInfo("seed-1", 2));
    }

    /** The trusted-terminal modules: request signing, static crypto, the static store and an OTP. */
    @Test
    public void trusted() {
        TrustedTerminalManager manager = TrustedTerminalManager.getInstance(RuntimeEnvironment.getApplication(), "auth-code");
        HashMap<String, Object> request = new HashMap<>();
        request.put("signType", 0);
        request.put("appKey", "shop-key");
        request.put("signData", "item=42&amount=10");
        print("signature headers", ((ITrustedSignatureModule) manager.getModule(ITrustedSignatureModule.class)).getSign(request));

        EdgeNativeBridge.putCustomData("order-key", "provisioned key text");
        print("stored value", ((IStaticStoreModule) manager.getModule(IStaticStoreModule.class)).getCustomData("order-key", null));
        IStaticCryptoModule crypto = (IStaticCryptoModule) manager.getModule(IStaticCryptoModule.class);
        String sealed = crypto.encryptStringBase64(0, "order-key", "hello trusted terminal", null);
        print("encrypted", sealed);
        print("decrypted", crypto.decryptStringBase64(0, "order-key", sealed, null));

        ISafeOtpModule otp = (ISafeOtpModule) manager.getModule(ISafeOtpModule.class);
        print("HOTP of counter 7", otp.getOtpCommon(0, "my otp seed", null, 7, 6, 0));
    }

    /** The behaviour-log stack: logs entries, shows the encrypted log file, uploads it to the stand-in server. */
    @Test
    public void log() throws Exception {
        try (LogServer server = new LogServer()) {
            ConfigManager.getInstance().setUploadUrl(server.url());
            Context ctx = RuntimeEnvironment.getApplication();
            ILogContext logContext = LoggerFactory.instance().init(ctx);
            Thread.sleep(500);
            for (String step : new String[]{"open", "scan", "submit"}) {
                logContext.appendLog(new BehaviorLog("nfc_" + step, Collections.singletonMap("step", step)));
            }
            File logFile = new File(ctx.getFilesDir(), "zmdap/" + ctx.getPackageName() + "_behavior");
            for (int i = 0; i < 100 && !logFile.exists(); i++) {
                Thread.sleep(50);
            }
            for (String line : new String(Files.readAllBytes(logFile.toPath())).split("\\$\\$")) {
                print("log file entry", line);
            }
            logContext.triggerUpload();
            for (int i = 0; i < 100 && server.uploads.isEmpty(); i++) {
                Thread.sleep(50);
            }
            for (LogServer.Upload upload : server.uploads) {
                print("server received " + upload.name + " with key " + upload.key, upload.body);
            }
        }
    }
}
