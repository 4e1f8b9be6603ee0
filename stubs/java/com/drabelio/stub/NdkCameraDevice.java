/*
 * Stand-in for the NDK camera device behind SmileCamera (its native library, libndk_camera, and
 * the camera hardware), which can't be had here: the C forwarder in stubs/native hands each
 * native method that SmileCamera calls to the static method of the same name here. The device
 * offers YUV_420_888 preview sizes, opens and releases, and while a capture runs it delivers the
 * NV21 frames that the host gives it (deliver) to SmileCamera's onNativeFrameCome: the first
 * buffer holds the whole image from the Y plane on (Y, then the interleaved VU), the second the
 * chroma. fail reports a device error through onNativeCameraError, as the natives do, and ends the
 * capture.
 */
package com.drabelio.stub;

import com.alipay.zoloz.hardware.camera2.SmileCamera;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class NdkCameraDevice {
    private static final int YUV_420_888 = 35;
    /** The preview sizes the device offers, width and height. */
    private static final int[][] SIZES = {{320, 240}, {640, 480}, {1280, 720}};
    private static final Map<Long, NdkCameraDevice> OPEN = new ConcurrentHashMap<>();
    private static final AtomicLong HANDLES = new AtomicLong();

    /** SmileCamera's weak reference to itself, which every callback takes. */
    private final Object cameraRef;
    private volatile int requestIndices;
    private volatile boolean capturing;

    private NdkCameraDevice(Object cameraRef) {
        this.cameraRef = cameraRef;
    }

    public static long nativeSetup(Object cameraRef, int cameraId) {
        long handle = HANDLES.incrementAndGet();
        OPEN.put(handle, new NdkCameraDevice(cameraRef));
        return handle;
    }

    public static void nativeSetRequestIndices(long camera, int indices) {
        NdkCameraDevice device = OPEN.get(camera);
        if (device != null) {
            device.requestIndices = indices;
        }
    }

    public static void nativeStartPreview(long camera, boolean start) {
        NdkCameraDevice device = OPEN.get(camera);
        if (device != null) {
            device.capturing = start;
        }
    }

    public static void nativeRelease(long camera) {
        OPEN.remove(camera);
    }

    /** How many cameras are open: set up and not yet released. */
    public static int openCount() {
        return OPEN.size();
    }

    /** The offered sizes of a format as the natives list them: "WxHxFORMAT", comma-separated; null for none. */
    public static String nativeGetSupportedImageFormat(long camera, int format) {
        if (!OPEN.containsKey(camera) || format != YUV_420_888) {
            return null;
        }
        StringBuilder sizes = new StringBuilder();
        for (int[] size : SIZES) {
            sizes.append(sizes.length() == 0 ? "" : ",").append(size[0]).append('x').append(size[1]).append('x').append(format);
        }
        return sizes.toString();
    }

    /** Takes a stream's size and format: false for one the device doesn't offer. */
    public static boolean setNativeDataInfo(long camera, int indices, int width, int height, int format) {
        if (!OPEN.containsKey(camera) || format != YUV_420_888) {
            return false;
        }
        for (int[] size : SIZES) {
            if (size[0] == width && size[1] == height) {
                return true;
            }
        }
        return false;
    }

    /** Delivers an NV21 frame to every camera that captures the face stream; false if none did. */
    public static boolean deliver(byte[] nv21, int width, int height) {
        boolean reached = false;
        for (NdkCameraDevice device : OPEN.values()) {
            if (device.capturing && (device.requestIndices & SmileCamera.FACE_REQUEST_INDEX) != 0) {
                ByteBuffer image = ByteBuffer.allocateDirect(nv21.length);
                image.put(nv21).flip();
                image.position(width * height);
                ByteBuffer chroma = image.slice();
                image.position(0);
                call("onNativeFrameCome", new Class<?>[]{Object.class, ByteBuffer.class, ByteBuffer.class, int.class, int.class},
                        device.cameraRef, image, chroma, width, height);
                reached = true;
            }
        }
        return reached;
    }

    /** Reports a device error to every camera that captures, which then delivers no more; false if none did. */
    public static boolean fail(String reason) {
        boolean reached = false;
        for (NdkCameraDevice device : OPEN.values()) {
            if (device.capturing) {
                device.capturing = false;
                call("onNativeCameraError", new Class<?>[]{Object.class, String.class}, device.cameraRef, reason);
                reached = true;
            }
        }
        return reached;
    }

    /** Calls one of SmileCamera's static callbacks, as the natives do through JNI. */
    private static void call(String name, Class<?>[] types, Object... args) {
        try {
            Method callback = SmileCamera.class.getDeclaredMethod(name, types);
            callback.setAccessible(true);
            callback.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
