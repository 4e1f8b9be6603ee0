package com.alipay.drabelio.video;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.net.Uri;

import com.alipay.mobile.security.bio.sensor.SensorCacheCollector;
import com.alipay.mobile.security.bio.sensor.SensorCollectors.SensorType;
import com.alipay.mobile.security.bio.sensor.SensorDataCache;
import com.alipay.mobile.security.bio.utils.Tools;
import com.alipay.zoloz.video.Frame;
import com.alipay.zoloz.video.VideoConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SensorVideoTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void settle() throws InterruptedException {
        Thread.sleep(300);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sensorEventsReachTheCacheUntilUnregistered() throws Exception {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
            shadowOf(manager).addSensor(gyroscope);
            SensorCacheCollector collector = new SensorCacheCollector(new SensorType[]{SensorType.GYROSCOPE, SensorType.LINEAR_ACCELERATION}, context);
            collector.startCacheCollector();
            for (int i = 1; i <= 3; i++) {
                shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope,
                        new float[]{0.5f * i, 0f, (float) Math.PI}).setTimestamp(i).build(), gyroscope);
            }
            settle();
            collector.stopCacheCollector();
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gyroscope,
                    new float[]{1f, 1f, 1f}).setTimestamp(9).build(), gyroscope);
            settle();

            SensorDataCache cache = new SensorDataCache();
            cache.addSensorItem(collector.getListeners());
            Map<String, Object> motion = (Map<String, Object>) cache.toSensorDataMap().get("deviceMotion");
            Map<String, List<String>> rotation = (Map<String, List<String>>) motion.get("rotationRate");
            assertEquals(List.of("180", "180", "180"), rotation.get("alpha"));
            assertEquals(List.of("28.6479", "57.2958", "85.9437"), rotation.get("beta"));
            assertEquals(3, ((List<String>) motion.get("timestamp")).size());
            assertTrue(((Map<String, List<String>>) motion.get("acceleration")).get("x").isEmpty());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void eachGyroscopeEventKeepsItsOwnRatesThoughThePlatformReusesIt() throws Exception {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(manager).addSensor(gyroscope);
        SensorCacheCollector collector = new SensorCacheCollector(new SensorType[]{SensorType.GYROSCOPE}, context);
        collector.startCacheCollector();
        // The IO thread is busy while both events arrive, as under load.
        final CountDownLatch busy = new CountDownLatch(1);
        Tools.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                try {
                    busy.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        SensorEvent event = SensorEventBuilder.newBuilder(gyroscope, new float[]{0.5f, 0f, 0f}).setTimestamp(1).build();
        shadowOf(manager).sendSensorEventToListeners(event, gyroscope);
        event.values[0] = 1f;
        shadowOf(manager).sendSensorEventToListeners(event, gyroscope);
        busy.countDown();
        settle();
        collector.stopCacheCollector();

        SensorDataCache cache = new SensorDataCache();
        cache.addSensorItem(collector.getListeners());
        Map<String, Object> motion = (Map<String, Object>) cache.toSensorDataMap().get("deviceMotion");
        assertEquals(List.of("28.6479", "57.2958"), ((Map<String, List<String>>) motion.get("rotationRate")).get("beta"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void devicePoseTurnsGravityAndMagneticFieldIntoYawPitchAndRoll() throws Exception {
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(manager).addSensor(accelerometer);
        shadowOf(manager).addSensor(magnetic);
        SensorCacheCollector collector = new SensorCacheCollector(new SensorType[]{SensorType.DEVICEPOSE}, context);
        collector.startCacheCollector();
        // A phone facing east (yaw 90), its top tipped down by 30 (pitch -30) and rolled by 20: the
        // readings of gravity and of a field of 20 µT north and 40 µT down, in its own axes.
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic,
                new float[]{-6.9459f, -20f, -39.3923f}).setTimestamp(1).build(), magnetic);
        shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                new float[]{-2.9057f, 4.905f, 7.9834f}).setTimestamp(2).build(), accelerometer);
        settle();
        collector.stopCacheCollector();

        SensorDataCache cache = new SensorDataCache();
        cache.addSensorItem(collector.getListeners());
        Map<String, List<String>> pose = (Map<String, List<String>>) cache.toSensorDataMap().get("deviceOrientation");
        assertEquals(2, pose.get("alpha").size());
        assertEquals(90, Double.parseDouble(pose.get("alpha").get(1)), 0.05);
        assertEquals(-30, Double.parseDouble(pose.get("beta").get(1)), 0.05);
        assertEquals(20, Double.parseDouble(pose.get("gamma").get(1)), 0.05);
    }

    @Test
    public void yuvScalingAndRotationKeepTheChromaPlanes() {
        byte[] square = new byte[24];
        for (int i = 0; i < 16; i++) {
            square[i] = (byte) i;
        }
        for (int i = 0; i < 8; i++) {
            square[16 + i] = (byte) (100 + i);
        }
        assertArrayEquals(new byte[]{0, 2, 8, 10, 100, 101}, YUVScaler.scaleYUV(square, 4, 4, 2, 2));

        byte[] wide = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 100, 101, 102, 103, 104, 105};
        assertArrayEquals(new byte[]{0, 1, 3, 4, 6, 7, 9, 10, 100, 101, 102, 103}, YUVScaler.scaleYUV(wide, 6, 2, 4, 2));

        byte[] small = {1, 2, 3, 4, 50, 60};
        assertArrayEquals(new byte[]{1, 1, 2, 2, 1, 1, 2, 2, 3, 3, 4, 4, 3, 3, 4, 4, 50, 60, 50, 60, 50, 60, 50, 60},
                YUVScaler.scaleYUV(small, 2, 2, 4, 4));
        assertArrayEquals(new byte[]{1, 3, 2, 4, 60, 50}, VideoWriter.rotate90AndMirror(small, 2, 2));
    }

    @Test
    public void videoWriterWritesFramesPastABadOne() throws Exception {
        int width = 48;
        int height = 64;
        int frameSize = width * height * 3 / 2;
        String codec = "OMX.google.h264.encoder";
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(codec).setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height))
                        .setIsEncoder(true).setColorFormats(new int[]{21}).build()).build());
        ShadowMediaCodec.addEncoder(codec, new ShadowMediaCodec.CodecConfig(frameSize, frameSize, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }
        }));

        List<String> events = new CopyOnWriteArrayList<>();
        CompletableFuture<HashMap<String, String>> end = new CompletableFuture<>();
        VideoConfig config = new VideoConfig();
        config.videoWidth = width;
        config.videoHeight = height;
        VideoWriter writer = new VideoWriter(new VideoWriter.OnVideoListener() {
            public void onWriteComplete(VideoWriter w, String status) { events.add("complete " + status); }
            public void onWriteException(String status, String msg) { events.add("exception " + status); }
            public void onLogMessage(String log) { }
            public void onLogStart(HashMap<String, String> log) { events.add("start " + log.get("message")); }
            public void onLogEnd(HashMap<String, String> log) { end.complete(log); }
        }, config);
        File out = new File(context.getCacheDir(), "clip.mp4");
        writer.openNewFile(Uri.fromFile(out), height, width);
        writer.addFrame(new Frame(new byte[frameSize], "normal"));
        writer.addFrame(new Frame(new byte[10], "normal"));
        writer.addFrame(new Frame(new byte[frameSize], "normal"));
        writer.addFrame(new Frame(new byte[frameSize], "normal"));
        writer.closeFile(VideoWriter.READY);
        HashMap<String, String> result = end.get(20, TimeUnit.SECONDS);
        assertEquals("4", result.get("frameCount"));
        assertTrue(events.toString(), events.contains("exception encoded frame"));
        assertTrue(events.toString(), events.contains("complete ready"));
        assertEquals(2 * frameSize, writer.getFileBytes().length);
    }
}
