/*
 * Runs the host app's side of several SDK features inside Robolectric, one JUnit method per
 * feature, chosen on its own and printing what it sees through print. Methods that talk to a
 * network open a local server from the stub package in try-with-resources, so it closes when the
 * method ends, and point the SDK at its URL first. Asynchronous results are awaited either by
 * polling with short sleeps or by completing a CompletableFuture from a listener. The screen
 * examples build activities with Robolectric, advance the main looper by hand, and read caller
 * results from local broadcasts gathered by bioResults.
 */
package com.drabelio.example;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.TextView;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.net.Uri;

import com.alipay.alipaysecuritysdk.common.legacy.config.Configuration;
import com.alipay.alipaysecuritysdk.common.legacy.encode.HexEncode;
import com.alipay.alipaysecuritysdk.face.legacy.APDID;
import com.alipay.alipaysecuritysdk.face.legacy.APDevSecInfo;
import com.alipay.alipaysecuritysdk.face.legacy.APSceneRisk;
import com.alipay.alipaysecuritysdk.face.legacy.APSecuritySdk;
import com.alipay.alipaysecuritysdk.face.legacy.APSign;
import com.alipay.blueshield.legacy.ISafeOtpModule;
import com.alipay.drabelio.video.VideoWriter;
import com.alipay.mobile.security.bio.service.BioAppDescription;
import com.alipay.mobile.security.bio.service.BioAppManager;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.workspace.BioFragmentContainer;
import com.alipay.zoloz.config.ConfigCenter;
import com.alipay.mobile.security.bio.sensor.SensorCacheCollector;
import com.alipay.mobile.security.bio.sensor.SensorCollectors;
import com.alipay.mobile.security.bio.sensor.SensorDataCache;
import com.alipay.zoloz.video.Frame;
import com.alipay.zoloz.video.VideoConfig;
import com.alipay.zoloz.zface.group.ZFaceGroupActivity;
import com.drabelio.android.phone.zdoc.fancy.ZR;
import com.drabelio.android.phone.zdoc.ui.ScanDocGuideLayout;
import com.drabelio.android.phone.zdoc.ui.autoclassification.AutoClassifyExampleImgView;
import com.drabelio.android.phone.zdoc.ui.autoclassification.AutoClassifyMaskViewLite;
import com.drabelio.android.phone.zdoc.ui.autoclassification.AutoClassifyScanMessageViewLite;
import com.drabelio.builder.R;
import com.drabelio.nfc.NFCScanActivity;
import com.drabelio.nfc.NfcMetaInfo;
import com.drabelio.stub.FileServer;
import com.drabelio.stub.PassportChip;
import com.drabelio.stub.UploadServer;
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
import com.drabelio.stub.NdkCameraDevice;
import com.drabelio.stub.TokenGatewayServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The example host: does the host app's part under Robolectric. Not a test; each method is one
 * start, chosen with {@code mvn -Pexample test -Dstart=<method>}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleHost {

    /**
     * Every output line goes through here in the form "[example] label: value". The value is
     * joined by string concatenation, so a null prints as "null".
     */
    private static void print(String label, Object value) {
        System.out.println("[example] " + label + ": " + value);
    }

    /** A HexEncode round trip and the NDK camera degrade flag. */
    @Test
    public void basics() {
        // getBytes() without a charset uses the platform default; the ASCII text is encoded to hex
        // and decoded back, so both prints can be compared by eye.
        byte[] data = "drabelio".getBytes();
        String hex = new String(HexEncode.encode(data));
        print("hex", hex);
        print("decoded", new String(HexEncode.decode(hex)));
        // The degrade flag is printed before and after one addErrorCnt and one put on the same
        // application context, so the two prints show what those calls change.
        Context ctx = RuntimeEnvironment.getApplication();
        print("ndk camera allowed", DegradeUtil.get(ctx));
        DegradeUtil.addErrorCnt(ctx);
        DegradeUtil.put(ctx);
        print("errors", DegradeUtil.getErrorCnt(ctx));
        print("ndk camera allowed after degrade", DegradeUtil.get(ctx));
    }

    /** The host's external-net service: it sends the SDK's calls through the SDK's RPC client to the gateway it knows. */
    public static class HostNetService extends com.alipay.alipaysecuritysdk.mpaas.legacy.rpc.RPCServiceImpl {
        /**
         * Static because the SDK is given only this class's name, and ServiceManager builds
         * instances through the no-argument constructor, so no value can be passed in. Volatile
         * because token() writes it on its own thread while the SDK may call the init methods on
         * another.
         */
        static volatile String gateway;

        /**
         * The appName argument is only printed. The gateway URL is passed on in its place, because
         * that position is the URL in RPCService's init methods.
         */
        @Override
        public void initDataReportService(Context context, String appName, Map<String, String> headers) {
            print("host external-net service sends the device data of " + appName + " to", gateway);
            super.initDataReportService(context, gateway, headers);
        }

        /**
         * Does the same URL substitution for config calls, without printing.
         */
        @Override
        public void initConfigReportService(Context context, String appName, Map<String, String> headers) {
            super.initConfigReportService(context, gateway, headers);
        }
    }

    /** Inits the security SDK against the stand-in gateway and gets a device token for two apps, and for a third through the host's external-net service. */
    @Test
    public void token() throws Exception {
        // The server closes at the end of this block, so every token request must finish inside
        // it. Each app is registered with the key "<app>-key" before it is initialised.
        try (TokenGatewayServer gateway = new TokenGatewayServer()) {
            Context ctx = RuntimeEnvironment.getApplication();
            HostNetService.gateway = gateway.gateway();
            // "shop" and "bank" give the gateway directly through
            // Configuration.createConfiguration. "wallet" instead names HostNetService, so its
            // calls go through the overridden init methods above.
            for (String app : new String[]{"shop", "bank", "wallet"}) {
                gateway.allowApp(app, app + "-key");
                if (app.equals("wallet")) {
                    APSecuritySdk.getInstance().exNetServiceClassName(HostNetService.class.getName())
                            .init(ctx, app, "biz-token-of-" + app);
                } else {
                    APSecuritySdk.getInstance()
                            .configuration(Configuration.createConfiguration(gateway.gateway(), 0))
                            .init(ctx, app, "biz-token-of-" + app);
                }
                // appKeyClient must match the key given to allowApp for the same app, for example
                // "bank-key" for "bank".
                Map<String, String> params = new HashMap<>();
                params.put("appKeyClient", app + "-key");
                // initToken reports through a listener, so the future turns the callback into a
                // blocking wait. If it takes longer than 30 seconds, get throws a TimeoutException
                // and the method ends.
                CompletableFuture<String> done = new CompletableFuture<>();
                APDID.initToken(app, params, new com.alipay.alipaysecuritysdk.common.legacy.model.InitResultListener() {
                    @Override
                    public void onResult(Boolean success, com.alipay.alipaysecuritysdk.common.legacy.model.TokenResult result, String code) {
                        done.complete("code " + code + ", apdidToken " + result.apdidToken + ", apdid " + result.apdid
                                + ", clientKey " + result.clientKey);
                    }
                });
                print(app, done.get(30, TimeUnit.SECONDS));
                // The gateway's own record of what it issued is printed next to the listener's
                // result, so the two can be compared.
                print(app + " token issued by the gateway", gateway.issuedTokens.get(app));
            }
        }
    }

    /** After init: signs two bodies, builds a scene-risk JSON and collects the device security info. */
    @Test
    public void sign() throws Exception {
        // This method initialises "shop" itself, so it does not depend on token() having run
        // first. The user id is set before init.
        APSecuritySdk.getInstance().setUserId("user-42");
        APSecuritySdk.getInstance().init(RuntimeEnvironment.getApplication(), "shop", "biz-token-of-shop");
        // The two bodies differ in one digit, so the two printed signatures show whether the
        // signature follows the body.
        for (String body : new String[]{"{\"amount\":10}", "{\"amount\":11}"}) {
            print("signature of " + body, APSign.getColorInfo(body, null));
        }
        // The app name and biz token are the same ones passed to init, so the scene risk is
        // requested for the initialised app.
        print("scene risk", APSceneRisk.getSceneRisk("shop", 3, "biz-token-of-shop", "order-sign", null));
        print("device security info", APDevSecInfo.getDevSecInfo("seed-1", 2));
    }

    /** The trusted-terminal modules: request signing, static crypto, the static store and an OTP. */
    @Test
    public void trusted() {
        // A single manager serves every module. Each capability is fetched by its interface class,
        // and the result is cast back to that interface.
        TrustedTerminalManager manager = TrustedTerminalManager.getInstance(RuntimeEnvironment.getApplication(), "auth-code");
        HashMap<String, Object> request = new HashMap<>();
        request.put("signType", 0);
        request.put("appKey", "shop-key");
        request.put("signData", "item=42&amount=10");
        print("signature headers", ((ITrustedSignatureModule) manager.getModule(ITrustedSignatureModule.class)).getSign(request));

        // The value is written through EdgeNativeBridge and read back through the store module
        // under the same key. The crypto calls below use the same "order-key" name.
        EdgeNativeBridge.putCustomData("order-key", "provisioned key text");
        print("stored value", ((IStaticStoreModule) manager.getModule(IStaticStoreModule.class)).getCustomData("order-key", null));
        IStaticCryptoModule crypto = (IStaticCryptoModule) manager.getModule(IStaticCryptoModule.class);
        // The Base64 text from encrypt goes unchanged into decrypt with the same first argument
        // and key, so the "decrypted" print can be checked against the input string.
        String sealed = crypto.encryptStringBase64(0, "order-key", "hello trusted terminal", null);
        print("encrypted", sealed);
        print("decrypted", crypto.decryptStringBase64(0, "order-key", sealed, null));

        ISafeOtpModule otp = (ISafeOtpModule) manager.getModule(ISafeOtpModule.class);
        // The label names the counter argument, 7; the other arguments go to getOtpCommon as
        // written.
        print("HOTP of counter 7", otp.getOtpCommon(0, "my otp seed", null, 7, 6, 0));
    }

    /** The behaviour-log stack: logs entries, shows the encrypted log file, uploads it to the stand-in server, which opens it. */
    @Test
    public void log() throws Exception {
        // The upload URL and the server's RSA public key are set before the logger is created and
        // before any upload is triggered.
        try (LogServer server = new LogServer()) {
            ConfigManager.getInstance().setUploadUrl(server.url());
            ConfigManager.getInstance().setRsaPub(server.publicKey());
            Context ctx = RuntimeEnvironment.getApplication();
            ILogContext logContext = LoggerFactory.instance().init(ctx);
            // There is no completion signal for logger initialisation here, so a fixed half-second
            // pause comes before entries are appended.
            Thread.sleep(500);
            for (String step : new String[]{"open", "scan", "submit"}) {
                logContext.appendLog(new BehaviorLog("nfc_" + step, Collections.singletonMap("step", step)));
            }
            // The path is the files dir plus "zmdap/<package>_behavior"; for package "org.example"
            // that gives files/zmdap/org.example_behavior. The loop waits at most 100 × 50 ms = 5
            // s for the file. If the file never appears, readAllBytes throws.
            File logFile = new File(ctx.getFilesDir(), "zmdap/" + ctx.getPackageName() + "_behavior");
            for (int i = 0; i < 100 && !logFile.exists(); i++) {
                Thread.sleep(50);
            }
            // Entries in the file are separated by "$$". The dollar signs are escaped because "$"
            // is an anchor in a regular expression.
            for (String line : new String(Files.readAllBytes(logFile.toPath())).split("\\$\\$")) {
                print("log file entry", line);
            }
            // This is the same bounded wait, up to 5 s, for the first upload. If none arrives, the
            // loops below print nothing and the method still ends normally.
            logContext.triggerUpload();
            for (int i = 0; i < 100 && server.uploads.isEmpty(); i++) {
                Thread.sleep(50);
            }
            for (LogServer.Upload upload : server.uploads) {
                print("server received " + upload.name + " with key " + upload.key, upload.body);
            }
            // opened holds the entries the server could read back from the encrypted upload.
            for (String entry : server.opened) {
                print("server opened entry", entry);
            }
        }
    }

    /** Motion sensors: events of the device's sensors reach the collectors' cache. */
    @Test
    public void sensors() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // The shadow manager lets the example register sensors and push events to whatever
        // listeners the collector registers with the real SensorManager.
        ShadowSensorManager device = Shadows.shadowOf((SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        // The sensors are added before startCacheCollector, so they already exist when the
        // collector looks them up and registers its listeners.
        device.addSensor(accelerometer);
        device.addSensor(magnetometer);
        device.addSensor(gyroscope);
        // Three collector types are requested. The magnetometer events sent below reach only
        // listeners that registered for that sensor.
        SensorCacheCollector collector = new SensorCacheCollector(new SensorCollectors.SensorType[]{
                SensorCollectors.SensorType.DEVICEPOSE, SensorCollectors.SensorType.ACCELEROMETER,
                SensorCollectors.SensorType.GYROSCOPE}, ctx);
        collector.startCacheCollector();
        // Each of three rounds sends one event per sensor, with values that change with i; for
        // example, accelerometer x goes 0, 0.1, 0.2. The 30 ms pause spaces the rounds apart.
        for (int i = 0; i < 3; i++) {
            device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0.1f * i, 9.7f, 0.8f}).build(), accelerometer);
            device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{22f, -5f + i, -40f}).build(), magnetometer);
            device.sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope, new float[]{0.01f * i, 0.2f, -0.1f}).build(), gyroscope);
            Thread.sleep(30);
        }
        // This extra wait before stopping gives callbacks still on their way time to reach the
        // collector's listeners.
        Thread.sleep(300);
        collector.stopCacheCollector();
        // The cache is filled from the listeners after stopping, so it holds only what they
        // received. fastjson then prints the resulting map.
        SensorDataCache cache = new SensorDataCache();
        cache.addSensorItem(collector.getListeners());
        print("sensor data", com.alibaba.fastjson.JSON.toJSONString(cache.toSensorDataMap()));
    }

    /** The video writer: encodes a short clip of generated frames (the device's H.264 encoder is Robolectric's). */
    @Test
    public void video() throws Exception {
        VideoConfig config = new VideoConfig();
        config.videoWidth = 96;
        config.videoHeight = 128;
        // A YUV 4:2:0 frame has full-size luma plus two quarter-size chroma planes, so it is w × h
        // × 3/2 bytes. For 96 × 128 that is 12288 + 6144 = 18432 bytes.
        int frameSize = config.videoWidth * config.videoHeight * 3 / 2;
        String codec = "OMX.google.h264.encoder";
        // The codec info and the encoder are registered in Robolectric's shadows under the same
        // name, so a lookup for an AVC encoder at this clip size finds this one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(codec).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, config.videoWidth, config.videoHeight))
                        .setIsEncoder(true).setColorFormats(new int[]{21}).build()).build());
        // The input and output buffers each hold one frame, and process copies input to output
        // unchanged, so each encoded buffer is the raw frame bytes.
        ShadowMediaCodec.addEncoder(codec, new ShadowMediaCodec.CodecConfig(frameSize, frameSize, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                out.put(in);
            }
        }));
        // onLogEnd completes this future. The method waits on it after closeFile, so the file
        // length is read only once the writer has reported its end.
        CompletableFuture<Void> end = new CompletableFuture<>();
        VideoWriter writer = new VideoWriter(new VideoWriter.OnVideoListener() {
            public void onWriteComplete(VideoWriter w, String status) { print("onWriteComplete", status); }
            public void onWriteException(String status, String msg) { print("onWriteException " + status, msg); }
            public void onLogMessage(String log) { print("onLogMessage", log); }
            public void onLogStart(HashMap<String, String> log) { print("onLogStart", log.get("message")); }
            public void onLogEnd(HashMap<String, String> log) { print("onLogEnd", log); end.complete(null); }
        }, config);
        File clip = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clip.mp4");
        writer.openNewFile(Uri.fromFile(clip), config.videoHeight, config.videoWidth);
        for (int i = 0; i < 5; i++) {
            // Each frame is filled with one byte value: 0, 40, 80, 120, 160 for i = 0 to 4. The
            // five frames are therefore different from each other.
            byte[] frame = new byte[frameSize];
            Arrays.fill(frame, (byte) (40 * i));
            writer.addFrame(new Frame(frame, "normal"));
        }
        // closeFile does not block until the file is finished; the end is reported through the
        // listener and awaited next.
        writer.closeFile(VideoWriter.READY);
        end.get(30, TimeUnit.SECONDS);
        print("output size (bytes)", clip.length());
    }

    /**
     * Builds a 320 × 202 bitmap in one flat colour and encodes it as PNG. PNG is lossless, so the
     * quality argument of 100 has no effect. The bytes serve as example images and as a face
     * photo.
     */
    private static byte[] png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(320, 202, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Renders the view tree at the root's current size, so the root must already be laid out; a
     * width or height of 0 makes createBitmap throw. A dark grey ground shows through transparent
     * areas. The file goes to target/screenshots relative to the working directory and overwrites
     * any earlier file of the same state.
     */
    private static void screenshot(View root, String state) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.DKGRAY);
        root.draw(canvas);
        File file = new File("target/screenshots/zdoc-" + state + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        print("screenshot " + state, file.getAbsolutePath());
    }

    /** Document-scan views in an activity: document and passport frames, example images, the flip guide. */
    @Test
    public void zdoc() throws Exception {
        // put returns the URL for each path. The two URLs become the example images, and the
        // server's request list records each fetch.
        try (FileServer images = new FileServer()) {
            String standard = images.put("/standard.png", png(0xFF3D7DD8));
            String passport = images.put("/passport.png", png(0xFF2E9E5B));
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            FrameLayout root = new FrameLayout(activity);
            AutoClassifyMaskViewLite mask = new AutoClassifyMaskViewLite(activity, null);
            root.addView(mask);
            ScanDocGuideLayout guide = new ScanDocGuideLayout(activity);
            // The guide is in the tree from the start but stays invisible until showDocGuideAnim
            // is called.
            guide.setVisibility(View.INVISIBLE);
            root.addView(guide);
            AutoClassifyScanMessageViewLite message = new AutoClassifyScanMessageViewLite(activity, null);
            root.addView(message, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            activity.setContentView(root);
            // Runs 100 ms of main-looper time so that layout and posted work finish before the
            // example view is looked up inside the message view.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            AutoClassifyExampleImgView examples = message.findViewById(ZR.id.horizontal_scroll_view);
            examples.setImgUrlList(Arrays.asList(standard, passport));

            // The document style runs first, then the passport style. The wait expects 2 image
            // requests after the first pass and 3 after the second, polled every 20 ms for up to 2
            // s. A further 200 ms sleep and a looper run let loaded images draw before the
            // screenshot.
            for (boolean isPassport : new boolean[]{false, true}) {
                if (isPassport) {
                    mask.showPassportStyleFrame();
                } else {
                    mask.showDocStyleFrame();
                }
                message.onAutoClassifyResultPassport(isPassport);
                for (int i = 0; i < 100 && images.requests.size() < (isPassport ? 3 : 2); i++) {
                    Thread.sleep(20);
                }
                Thread.sleep(200);
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                screenshot(root, isPassport ? "passport" : "document");
            }
            // Shows page 1 first, runs 250 ms of looper time, and screenshots mid-animation.
            guide.showDocGuideAnim(1, 0.4f);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            screenshot(root, "flip-guide");
            // The scan starts over: after the flips, page 0 slides the front card in again.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
            // After 4000 ms of looper time, page 0 is shown; 500 ms later it is captured.
            guide.showDocGuideAnim(0, 0.4f);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            screenshot(root, "slide-after-flip");
            print("example images asked for", images.requests);
        }
    }

    /**
     * Advances the main looper in 100 ms steps, sleeping 20 ms of real time between steps so
     * background threads can post their work. It stops once until holds count entries, or after
     * 400 rounds (40 s of looper time). It returns silently on timeout, so a caller that then
     * indexes the list gets an IndexOutOfBoundsException.
     */
    private static void runMainLooper(List<String> until, int count) throws InterruptedException {
        for (int i = 0; i < 400 && until.size() < count; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** The results that bio screens send their caller, as the host app receives them. */
    private static List<String> bioResults(Context app) {
        // The list is read by the example while the receiver appends to it; copy-on-write lets
        // those reads go without a lock.
        List<String> results = new CopyOnWriteArrayList<>();
        // Catches only ACTION_CALLBACK broadcasts sent through LocalBroadcastManager. Each one
        // adds its EXTRA_RESPONSE string, which is null when the extra is absent.
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getStringExtra(BioFragmentContainer.EXTRA_RESPONSE));
            }
        }, new IntentFilter(BioFragmentContainer.ACTION_CALLBACK));
        return results;
    }

    /** The e-passport screen: reads a stand-in chip (a short document number) with matching data, then one whose data don't match. */
    @Test
    public void nfc() throws Exception {
        try (UploadServer server = new UploadServer()) {
            android.app.Application app = RuntimeEnvironment.getApplication();
            // The manager and ConfigCenter are set up before any screen starts. ConfigCenter gets
            // the upload server's key and URL.
            BioServiceManager manager = BioServiceManager.createInstance(app);
            ConfigCenter.getInstance().init(app, server.publicKey(), server.url());
            // NFC is switched on at three levels: the package manager's feature flag, the
            // adapter's hardware flag, and the default adapter's enabled state.
            Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
            ShadowNfcAdapter.setNfcHardwareExists(true);
            Shadows.shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
            List<String> results = bioResults(app);
            byte[] face = png(0xFFC08060);
            // The request always gives birth date 740812. The first chip carries the same date and
            // the second 750101, so the second read runs against data that don't match.
            String[] birthDates = {"740812", "750101"};
            for (String chipBirthDate : birthDates) {
                BioAppDescription request = new BioAppDescription();
                request.setBioType(NfcMetaInfo.BIO_TYPE);
                request.setBioAction(NfcMetaInfo.BIO_ACTION);
                request.setCfg("{\"documentNumber\":\"K7731\",\"dateOfBirth\":\"740812\",\"dateOfExpiry\":\"320415\",\"docType\":\"00000001003\"}");
                // Under Robolectric this only records a started intent. That intent is taken next
                // and the activity is built from it with setup().
                manager.getBioService(BioAppManager.class).startBioActivity(app, request);
                ActivityController<NFCScanActivity> screen = Robolectric.buildActivity(NFCScanActivity.class,
                        Shadows.shadowOf(app).getNextStartedActivity()).setup();
                print("screen shows", ((TextView) screen.get().findViewById(R.id.dialog_content_title)).getText()
                        + " / " + ((TextView) screen.get().findViewById(R.id.nfc_hint)).getText());
                PassportChip chip = new PassportChip("K7731", chipBirthDate, "320415", "UTO", "ERIKSSON",
                        "ANNA MARIA", "F", face, "ERIKSSON<<ANNA<MARIA");
                print("presenting a chip with birth date", chipBirthDate);
                // Delivers the tag as the adapter would: the adapter's pending intent is sent with
                // ACTION_TECH_DISCOVERED. The intent this starts is then handed to the running
                // screen as a new intent.
                Intent discovered = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, chip.present());
                Shadows.shadowOf(NfcAdapter.getDefaultAdapter(app)).getIntent().send(app, 0, discovered);
                screen.newIntent(Shadows.shadowOf(app).getNextStartedActivity());
                // The result count is saved before this read, so the wait and the print below
                // refer only to this chip's broadcast.
                int before = results.size();
                runMainLooper(results, before + 1);
                print("screen shows", ((TextView) screen.get().findViewById(R.id.dialog_content_title)).getText()
                        + " / " + ((TextView) screen.get().findViewById(R.id.nfc_hint)).getText());
                print("result broadcast", results.get(before));
            }
            // After both reads, the personInfo element of every payload the server received is
            // printed as UTF-8 text.
            for (com.alibaba.fastjson.JSONObject content : server.received) {
                print("upload server opened the blob; person info",
                        new String(UploadServer.element(content, "personInfo"), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
    }

    /** The face screen as the host app starts it, printing the liveness events it gets. */
    public static class PrintingFaceActivity extends ZFaceGroupActivity {
        /**
         * Prints each event before passing it on, so the parent's handling is unchanged.
         */
        @Override
        public void onEvent(int event, Map<String, Object> extInfo) {
            print("event " + event, extInfo);
            super.onEvent(event, extInfo);
        }

        /** The camera the screen opened, which the example feeds with frames. */
        com.alipay.zoloz.hardware.camera.ICameraInterface camera() {
            // Reads the presenter's camera field, and the cast requires the presenter to be a
            // ZFaceGroupPresenter. The result is read again later because the camera object
            // changes when the screen switches cameras.
            return ((com.alipay.zoloz.zface.group.ZFaceGroupPresenter) mZFacePresenter).mCameraInterface;
        }
    }

    /** The face screen: runs head, photinus and preview-scale actions on generated camera frames, then takes an "hc1" frame from the NDK camera. */
    @Test
    public void zface() throws Exception {
        try (UploadServer server = new UploadServer()) {
            android.app.Application app = RuntimeEnvironment.getApplication();
            BioServiceManager manager = BioServiceManager.createInstance(app);
            ConfigCenter.getInstance().init(app, server.publicKey(), server.url());
            // The camera permission and a front camera at index 0 of the Camera API are set up
            // before the screen starts.
            Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
            android.hardware.Camera.CameraInfo front = new android.hardware.Camera.CameraInfo();
            front.facing = android.hardware.Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(0, front);
            // The same front camera as a camera2 device that the NDK camera path can use.
            android.hardware.camera2.CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            // Registers camera id "1" as front-facing, FULL hardware level, with one 640 × 480
            // YUV_420_888 output size.
            ShadowCameraCharacteristics camera2 = Shadows.shadowOf(characteristics);
            camera2.set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT);
            camera2.set(android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
                    android.hardware.camera2.CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
            camera2.set(android.hardware.camera2.CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                    .addOutputSize(android.graphics.ImageFormat.YUV_420_888, new android.util.Size(640, 480)).build());
            Shadows.shadowOf((android.hardware.camera2.CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
            List<String> results = bioResults(app);
            BioAppDescription request = new BioAppDescription();
            request.setBioType(100);
            request.setBioAction(1994);
            request.setCfg("{\"actions\":[\"head\",\"photinus\",\"view_scale\"],\"falcon\":{\"needCollectCameraFrame\":true,"
                    + "\"needCollectScreen\":true},\"coll\":{\"acType\":\"hc1\",\"cameraParamsTypeAndroid\":\"EXPOSURE_LOW,EXPOSURE_HIGH+WB_DAYLIGHT\"}}");
            manager.getBioService(BioAppManager.class).startBioActivity(app, request);
            // This is the intent startBioActivity recorded; it carries the app tag printed next.
            Intent started = Shadows.shadowOf(app).getNextStartedActivity();
            print("started for app tag", started.getStringExtra(BioAppManager.EXTRA_APP_TAG));
            PrintingFaceActivity screen = Robolectric.buildActivity(PrintingFaceActivity.class, started).setup().get();
            com.alipay.zoloz.hardware.camera.ICameraInterface camera = screen.camera();
            // The preview size is read once, from the first camera; every generated frame below is
            // sized from it.
            int width = camera.getPreviewWidth();
            int height = camera.getPreviewHeight();
            String shown = "";
            for (int i = 0; i < 40 && results.isEmpty(); i++) {
                // An NV21 frame: the first one flat (no face), then a bright centre on a dark ground.
                byte[] frame = new byte[width * height * 3 / 2];
                // In NV21, width × height luma bytes come first, then interleaved chroma. Filling
                // the chroma with 128 leaves the image grey. For 640 × 480 that is 307200 + 153600
                // = 460800 bytes.
                Arrays.fill(frame, width * height, frame.length, (byte) 128);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        // The centre is the middle half on each axis; for width 640, x runs from
                        // 160 to 479. Frame 0 has no centre at all.
                        boolean centre = i > 0 && x >= width / 4 && x < width * 3 / 4 && y >= height / 4 && y < height * 3 / 4;
                        frame[y * width + x] = (byte) (centre ? 150 : 30);
                    }
                }
                ((android.hardware.Camera.PreviewCallback) camera).onPreviewFrame(frame, null);
                // The description lists the prompt text and the tags of visible action views. It
                // is printed only when it changes, so repeated identical frames stay quiet.
                String now = "prompt \"" + ((TextView) screen.findViewById(R.id.zface_prompt)).getText() + "\"";
                FrameLayout actions = screen.findViewById(R.id.zface_action_container);
                for (int v = 0; v < actions.getChildCount(); v++) {
                    if (actions.getChildAt(v).getVisibility() == View.VISIBLE) {
                        now += ", action view " + actions.getChildAt(v).getTag();
                    }
                }
                if (!now.equals(shown)) {
                    print("frame " + i + " screen shows", now);
                    shown = now;
                }
            }
            // "hc1": the screen switches to the NDK camera, whose device gets frames of its own (flat grey).
            byte[] ndkFrame = null;
            // Counts the frames the NDK camera device accepted.
            int delivered = 0;
            for (int i = 0; i < 400 && results.isEmpty(); i++) {
                // Once screen.camera() returns an AndroidNDKCamera2, one flat frame of value 90,
                // sized to its preview, is made and reused for every delivery.
                if (ndkFrame == null && screen.camera() instanceof com.alipay.zoloz.hardware.camera2.AndroidNDKCamera2) {
                    camera = screen.camera();
                    ndkFrame = new byte[camera.getPreviewWidth() * camera.getPreviewHeight() * 3 / 2];
                    Arrays.fill(ndkFrame, (byte) 90);
                }
                // deliver returns whether the device took the frame. It is tried every round, for
                // up to 400 rounds of 100 ms looper time plus a 20 ms sleep, until a result
                // arrives.
                if (ndkFrame != null && NdkCameraDevice.deliver(ndkFrame, camera.getPreviewWidth(), camera.getPreviewHeight())) {
                    delivered++;
                }
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            print("frames the NDK camera device delivered", delivered);
            // get(0) on results and on server.received throws if no result or upload arrived
            // within the loops.
            print("result the caller gets", results.get(0));
            com.alibaba.fastjson.JSONObject content = server.received.get(0);
            // Prints each blob element's subType and byte length. For image_ndk_camera2 it also
            // compares the bytes with the frame fed to the device; the comparison is false if
            // ndkFrame stayed null.
            for (Object element : content.getJSONObject("blob").getJSONArray("blobElem")) {
                com.alibaba.fastjson.JSONObject elem = (com.alibaba.fastjson.JSONObject) element;
                print("blob element " + elem.getString("subType"), elem.getBytes("content").length + " bytes");
                if ("image_ndk_camera2".equals(elem.getString("subType"))) {
                    print("image_ndk_camera2 came from the NDK camera", Arrays.equals(ndkFrame, elem.getBytes("content")));
                }
            }
            print("blob ext info", content.getJSONObject("meta").getJSONObject("extInfo"));
        }
    }
}
