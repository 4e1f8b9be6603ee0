/*
 * Drives the face screen end to end under Robolectric. Each test starts ZFaceGroupActivity through
 * BioAppManager with a JSON config, pushes synthetic NV21 preview frames into the presenter's
 * camera, advances the main looper, and then checks two things: the one broadcast response and the
 * last content that UploadServer received. setUp prepares the shared upload server, the config
 * centre, the camera permission, a front Camera1 device and a receiver that collects responses;
 * tearDown ends any started activity. Helpers record which action view is visible while frames
 * flow, wait for the response, and register a camera2 device whose frames and errors come from
 * NdkCameraDevice for the NDK capture path.
 */
package com.alipay.zoloz.zface.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ImageFormat;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaFormat;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.security.bio.service.BioAppDescription;
import com.alipay.mobile.security.bio.service.BioAppManager;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.workspace.BioFragmentContainer;
import com.alipay.zoloz.config.ConfigCenter;
import com.alipay.zoloz.hardware.camera2.AndroidNDKCamera2;
import com.alipay.zoloz.hardware.camera2.NDKCameraUtil;
import com.alipay.zoloz.toyger.ZR;
import com.alipay.zoloz.zface.group.ZFaceGroupActivity;
import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;
import com.alipay.zoloz.zface.group.task.CollectCameraFrameTask;
import com.drabelio.stub.NdkCameraDevice;
import com.drabelio.stub.UploadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ZFaceScreenTest {
    /**
     * Static and created only while null, so one instance is reused and its received list keeps
     * growing; tests therefore read its last entry, not the first.
     */
    private static UploadServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in setUp; awaitResponse requires exactly one entry, so a
     * second callback in a session fails the test.
     */
    private final List<JSONObject> responses = new CopyOnWriteArrayList<>();
    private ActivityController<ZFaceGroupActivity> controller;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new UploadServer();
        }
        // Re-enabled on every setUp because some tests switch the shared server off.
        server.available(true);
        BioServiceManager.createInstance(app);
        // The config centre is pointed at the stub server's key and URL, so every upload from the
        // screen reaches it.
        ConfigCenter.getInstance().init(app, server.publicKey(), server.url());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A front camera with orientation 270 at index 0 is the only Camera1 device;
        // noCameraEndsWithTheCameraErrorCode clears it to get the camera error.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(0, front);
        // Each callback intent carries the response as a JSON string in EXTRA_RESPONSE.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                responses.add(JSON.parseObject(intent.getStringExtra(BioFragmentContainer.EXTRA_RESPONSE)));
            }
        }, new IntentFilter(BioFragmentContainer.ACTION_CALLBACK));
    }

    @After
    public void tearDown() {
        // Null when the test never called start; a test that restarts the screen has already
        // destroyed its earlier controllers itself.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Starts the screen for a face session, as a host app does. */
    private ZFaceGroupPresenter start(String cfg) {
        BioAppDescription request = new BioAppDescription();
        request.setBioType(100);
        request.setBioAction(1994);
        request.setCfg(cfg);
        // Under Robolectric the launch is only recorded on the application shadow. Building the
        // activity from getNextStartedActivity and calling setup runs it to resumed, after which
        // its presenter is ready.
        BioServiceManager.getCurrentInstance().getBioService(BioAppManager.class).startBioActivity(app, request);
        controller = Robolectric.buildActivity(ZFaceGroupActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        return (ZFaceGroupPresenter) controller.get().mZFacePresenter;
    }

    /** One NV21 preview frame from the camera: a bright centre on a dark ground (a face), or flat. */
    private static void feed(ZFaceGroupPresenter presenter, boolean face) {
        int width = presenter.mCameraInterface.getPreviewWidth();
        int height = presenter.mCameraInterface.getPreviewHeight();
        // NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes;
        // for 640x480 that is 307200 + 153600 = 460800.
        byte[] frame = new byte[width * height * 3 / 2];
        // The chroma bytes are set to the neutral 128, so only the luma pattern carries content.
        java.util.Arrays.fill(frame, width * height, frame.length, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The middle half in each dimension, a quarter of the area; for width 640, x runs
                // from 160 to 479.
                boolean centre = x >= width / 4 && x < width * 3 / 4 && y >= height / 4 && y < height * 3 / 4;
                // Luma 150 inside the centre and 30 elsewhere; a flat frame is 30 everywhere.
                frame[y * width + x] = (byte) (face && centre ? 150 : 30);
            }
        }
        ((Camera.PreviewCallback) presenter.mCameraInterface).onPreviewFrame(frame, null);
    }

    private JSONObject awaitResponse() throws InterruptedException {
        // Up to 600 rounds of 100 ms looper time (60 s in all). The 20 ms sleep lets worker
        // threads, such as the upload, make progress between rounds.
        for (int i = 0; i < 600 && responses.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(1, responses.size());
        return responses.get(0);
    }

    private String shownActionView() {
        ZFaceActivity activity = controller.get();
        for (int i = 0; i < activity.mActionContainer.getChildCount(); i++) {
            View view = activity.mActionContainer.getChildAt(i);
            if (view.getVisibility() == View.VISIBLE) {
                // Tag of the first visible child, plus its background colour in hex when it is a
                // ColorDrawable, plus the surface view's x scale when that is not 1; for example
                // "zface_action_photinus ffff0000" or "zface_action_scale scaled 0.6".
                return view.getTag() + (view.getBackground() instanceof ColorDrawable
                        ? " " + Integer.toHexString(((ColorDrawable) view.getBackground()).getColor()) : "")
                        + (activity.mSurfaceView.getScaleX() != 1f ? " scaled " + activity.mSurfaceView.getScaleX() : "");
            }
        }
        return "none";
    }

    /** Feeds face frames until the algorithm is done, noting every change of the shown action view. */
    private List<String> runActions(ZFaceGroupPresenter presenter) {
        List<String> shown = new ArrayList<>();
        String processing = app.getString(ZR.string.zface_processing);
        // Stops once the prompt shows the processing text, or after 100 frames.
        for (int i = 0; i < 100 && !processing.contentEquals(controller.get().mPromptView.getText()); i++) {
            feed(presenter, true);
            String view = shownActionView();
            // Only changes are recorded, so a view that stays up for many frames appears once.
            if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(view)) {
                shown.add(view);
            }
        }
        return shown;
    }

    @Test
    public void actionEventsSwitchTheViewsAndTheSessionEndsWithItsResult() throws Exception {
        ZFaceGroupPresenter presenter = start("{\"actions\":[\"head\",\"photinus\",\"view_scale\"]}");
        // A flat frame must give the no-face prompt and no action view.
        feed(presenter, false);
        assertEquals(app.getString(ZR.string.zface_no_face), controller.get().mPromptView.getText().toString());
        assertEquals("none", shownActionView());

        // Expected order: the body view, then nothing, then the photinus view with three
        // background colours in turn, then nothing, then the scale view with the surface scaled to
        // 0.6, then nothing.
        assertEquals(List.of("zface_action_body", "none", "zface_action_photinus ffff0000",
                "zface_action_photinus ff00ff00", "zface_action_photinus ff0000ff", "none",
                "zface_action_scale scaled 0.6", "none"), runActions(presenter));
        assertEquals(500, awaitResponse().getIntValue("result"));
        JSONObject content = server.received.get(server.received.size() - 1);
        // faceInfo parses as a JSON array, expected to hold three entries for this three-action
        // config.
        assertEquals(3, JSON.parseArray(new String(UploadServer.element(content, "faceInfo"))).size());
        assertNotNull(UploadServer.element(content, "deviceInfo"));
        assertNotNull(UploadServer.element(content, "riskInfo"));
        // Video recording is not enabled in this config, so there is no fullVideo element.
        assertNull(UploadServer.element(content, "fullVideo"));
    }

    @Test
    public void finishingCollectsTheFramesScreenAndVideoIntoTheBlob() throws Exception {
        // 96 * 128 * 3 / 2 = 18432 bytes, one NV21 frame at the video size.
        int frameSize = 96 * 128 * 3 / 2;
        String codec = "OMX.google.h264.encoder";
        // A 96x128 AVC encoder with the single colour format 21 is registered in the shadow codec
        // list so the recorder can find one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(codec).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 96, 128))
                        .setIsEncoder(true).setColorFormats(new int[]{21}).build()).build());
        // The fake encoder's buffers are one frame long, and it copies input to output unchanged,
        // so the video's byte count is the number of frames times frameSize.
        ShadowMediaCodec.addEncoder(codec, new ShadowMediaCodec.CodecConfig(frameSize, frameSize, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }
        }));
        // Enables camera-frame and screen collection, 96x128 video recording and two camera
        // parameter groups, split at the comma, with '+' joining settings within a group.
        ZFaceGroupPresenter presenter = start("{\"actions\":[\"head\"],\"falcon\":{\"needCollectCameraFrame\":true,"
                + "\"needCollectScreen\":true},\"coll\":{\"enableRecordVideo\":true,\"videoWidth\":96,\"videoHeight\":128,"
                + "\"cameraParamsTypeAndroid\":\"EXPOSURE_LOW+WB_DAYLIGHT,EXPOSURE_HIGH\"}}");
        runActions(presenter);
        assertEquals(500, awaitResponse().getIntValue("result"));
        JSONObject content = server.received.get(server.received.size() - 1);
        // Group names arrive lower-cased with '+' turned into '_'; for example
        // EXPOSURE_LOW+WB_DAYLIGHT becomes exposure_low_wb_daylight.
        for (String subType : new String[]{"faceInfo", "deviceInfo", "riskInfo", "exposure_low_wb_daylight", "exposure_high", "screen", "fullVideo"}) {
            assertNotNull(subType, UploadServer.element(content, subType));
        }
        // Four frames of 18432 bytes, that is 73728 bytes.
        assertEquals(4 * frameSize, UploadServer.element(content, "fullVideo").length);
        JSONObject extInfo = content.getJSONObject("meta").getJSONObject("extInfo");
        assertEquals("SUCCESS", extInfo.getString("fullVideoResult"));
        assertNotNull(extInfo.getString("exposure_high_timestamp"));
    }

    /** A front camera2 device that is not LEGACY and outputs YUV_420_888: what the NDK path needs. */
    private void addNdkCamera() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // FULL rather than LEGACY, which the NDK path needs.
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        // A single YUV_420_888 output size of 640x480, the size that awaitResponseDelivering
        // passes with its frames.
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480)).build());
        ShadowCameraManager cameras = shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE));
        cameras.addCamera("1", characteristics);
    }

    /** Runs the main looper, giving the NDK camera device a frame at each step, until the response. */
    private JSONObject awaitResponseDelivering(byte[] ndkFrame) throws InterruptedException {
        for (int i = 0; i < 600 && responses.isEmpty(); i++) {
            // A frame goes in every round, so one is waiting whenever the NDK capture asks for it.
            NdkCameraDevice.deliver(ndkFrame, 640, 480);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // If a response already came, awaitResponse's loop exits at once and only the count of one
        // is checked.
        return awaitResponse();
    }

    /** Runs the main looper until the NDK camera device captures, then makes it report an error. */
    private static void failTheNdkCamera() throws InterruptedException {
        // fail returns true once the error has been reported; the loop gives up after 600 rounds.
        for (int i = 0; i < 600 && !NdkCameraDevice.fail("device error"); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    @Test
    public void hc1TakesAnNdkCameraFrameOnlyWhereTheDeviceSupportsIt() throws Exception {
        String hc1 = "{\"actions\":[\"head\"],\"coll\":{\"acType\":\"hc1\"}}";
        // A 640x480 NV21-sized frame filled with 77 is easy to tell from any preview frame.
        byte[] ndkFrame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(ndkFrame, (byte) 77);
        // No camera2 device is registered yet, so no image_ndk_camera2 element is uploaded.
        runActions(start(hc1));
        assertEquals(500, awaitResponseDelivering(ndkFrame).getIntValue("result"));
        JSONObject content = server.received.get(server.received.size() - 1);
        assertNull(UploadServer.element(content, "image_ndk_camera2"));
        // The first session ends and its response is cleared, so the next awaitResponse sees only
        // the new one.
        controller.pause().stop().destroy();
        responses.clear();

        addNdkCamera();
        runActions(start(hc1));
        assertEquals(500, awaitResponseDelivering(ndkFrame).getIntValue("result"));
        content = server.received.get(server.received.size() - 1);
        // With the device present, the upload carries exactly the delivered bytes.
        assertArrayEquals(ndkFrame, UploadServer.element(content, "image_ndk_camera2"));
        assertNotNull(content.getJSONObject("meta").getJSONObject("extInfo").getString("image_ndk_camera2_timestamp"));
        controller.pause().stop().destroy();
        responses.clear();

        // A device error degrades the NDK camera for good, and the frame is the preview's last.
        ZFaceGroupPresenter presenter = start(hc1);
        runActions(presenter);
        // Copied now, after the actions, so that the expected bytes stay fixed.
        byte[] lastCamera1Frame = presenter.mPreviewData.rgbData.array().clone();
        failTheNdkCamera();
        assertEquals(500, awaitResponseDelivering(ndkFrame).getIntValue("result"));
        content = server.received.get(server.received.size() - 1);
        assertArrayEquals(lastCamera1Frame, UploadServer.element(content, "image_ndk_camera2"));
        // After the error, the NDK path reports no support even though the camera2 device is still
        // registered.
        assertFalse(NDKCameraUtil.isSupportNdk(app).isSupport);
        // Back on Camera1, the degraded NDK camera is closed.
        for (int i = 0; i < 100 && NdkCameraDevice.openCount() > 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(0, NdkCameraDevice.openCount());
    }

    @Test
    public void anHc1RetryAfterADegradeEndsWithTheResult() throws Exception {
        addNdkCamera();
        // The first upload fails, so with retryLimit 1 the session retries instead of ending.
        server.available(false);
        ZFaceGroupPresenter presenter = start("{\"actions\":[\"head\"],\"retryLimit\":1,\"coll\":{\"acType\":\"hc1\"}}");
        runActions(presenter);
        failTheNdkCamera();
        for (int i = 0; i < 600 && responses.isEmpty(); i++) {
            // Back on Camera1 only after the failed upload's retry: the server takes the next one.
            if (presenter.mCameraInterface instanceof Camera.PreviewCallback) {
                server.available(true);
                // feed needs the Camera1 callback, so frames are only pushed once the check above
                // holds.
                feed(presenter, true);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertEquals(500, awaitResponse().getIntValue("result"));
    }

    @Test
    public void aServerErrorRetriesWithRenewedLatchesUntilTheLimit() throws Exception {
        server.available(false);
        ZFaceGroupPresenter presenter = start("{\"actions\":[\"head\"],\"retryLimit\":1}");
        runActions(presenter);
        // Waits until the latch is non-zero, which is the sign that the retry has renewed it.
        for (int i = 0; i < 600 && presenter.countDownLatch.getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // The renewed latch counts one per collect task, and the NDK camera latch is renewed to 1.
        assertEquals(presenter.collectTasks.size(), presenter.countDownLatch.getCount());
        assertEquals(1, presenter.ndkCameraCountDownLatch.getCount());
        // No response while the retry is pending.
        assertTrue(responses.isEmpty());
        // Frames for the retry session; the server is still unavailable, so this upload fails too.
        for (int i = 0; i < 4; i++) {
            feed(presenter, true);
        }
        // With the retry limit used up, the session ends with this result instead of 500.
        assertEquals(3002, awaitResponse().getIntValue("result"));
    }

    @Test
    public void noCameraEndsWithTheCameraErrorCode() throws Exception {
        // With no Camera1 device left, opening the camera fails.
        ShadowCamera.clearCameraInfo();
        start("{\"actions\":[\"head\"]}");
        JSONObject response = awaitResponse();
        assertEquals(101, response.getIntValue("result"));
        assertEquals("CAMERA_100", response.getString("subCode"));
    }

    @Test
    public void aCameraSweepThatCannotStartCountsTheLatchDownOnce() throws Exception {
        // The parameter string is a single comma, so it holds no named group.
        ZFaceGroupPresenter presenter = start("{\"actions\":[\"head\"],\"falcon\":{\"needCollectCameraFrame\":true},"
                + "\"coll\":{\"cameraParamsTypeAndroid\":\",\"}}");
        // collect is called directly, outside the presenter's own finish path, so the ext info it
        // uses is filled in here first.
        presenter.mExtInfo = presenter.mToygerFaceService.getExtInfo();
        // A count of 2 tells one countDown (leaving 1) apart from a double one (leaving 0).
        presenter.countDownLatch = new CountDownLatch(2);
        new CollectCameraFrameTask().collect(presenter);
        // Waits past the task's own WAIT_TIME, with a 400 ms margin.
        Thread.sleep(CollectCameraFrameTask.WAIT_TIME + 400);
        assertEquals(1, presenter.countDownLatch.getCount());
    }

    @Test
    public void releasingTheNdkCameraStopsItsStreamWatchdog() {
        HandlerThread worker = new HandlerThread("ndk");
        worker.start();
        AndroidNDKCamera2 camera = new AndroidNDKCamera2(app, worker.getLooper());
        camera.initCamera(null);
        camera.releaseCamera();
        // A zero next-task time means nothing is left scheduled on the worker looper after
        // release.
        assertEquals(Duration.ZERO, shadowOf(worker.getLooper()).getNextScheduledTaskTime());
        worker.quit();
    }
}
