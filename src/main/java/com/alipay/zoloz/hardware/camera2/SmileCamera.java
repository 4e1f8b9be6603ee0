/*
 * Wraps a native camera handle and routes its events back to Java. The constructor picks a looper
 * for callbacks and calls nativeSetup with a weak reference to this object, keeping the returned
 * pointer in mNdkCamera. Callers set request indices, surfaces or data info; startCapture then
 * pushes the surfaces to native code and starts preview, while stopCapture and close stop and
 * release it. Native code calls back through the static methods. Disconnect, error and
 * frame-available events are posted to EventHandler, with each frame's AImage held in mAImageMap
 * under its Message until handled. Raw frames and errors go straight to the listener, and mLock
 * serializes index, data-info and surface setup.
 */
package com.alipay.zoloz.hardware.camera2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.alipay.mobile.security.bio.utils.BioLog;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("JniMissingFunction")
public class SmileCamera {
    /**
     * Bit flags combined with OR into a request mask for setRequestIndices, for example preview
     * plus face is 0x01 | 0x02 = 0x03; the same values serve as the type passed to
     * setNativeDataInfo.
     */
    public static final int PREVIEW_REQUEST_INDEX = 0x01;
    public static final int FACE_REQUEST_INDEX = 0x02;
    public static final int CODE_REQUEST_INDEX = 0x04;
    public static final int DEPTH_REQUEST_INDEX = 0x08;
    public static final int RGB_888 = 3;
    /**
     * Guards mRequestIndices and serializes calls that push request indices, data info and
     * surfaces to native code.
     */
    private final Object mLock = new Object();
    private int mRequestIndices = 0;
    /**
     * Native handle returned by nativeSetup; 0 means not created or already released, which
     * startCapture, stopCapture and close check before calling native code.
     */
    private long mNdkCamera = 0;
    private Surface mPreviewSurface = null;
    private Surface mFaceSurface = null;
    private Surface mCodeSurface = null;
    private SmileCamera.StateCallback mStateCb;
    private EventHandler mEventHandler = null;
    /**
     * Carries each frame's AImage from postEventFromNative, which native code calls, to
     * handleMessage on the looper thread; a concurrent map because both sides touch it.
     */
    private AbstractMap<Message, AImage> mAImageMap = new ConcurrentHashMap<>();

    private OnNativeImageAvailableListener mImageListener = null;

    private final String mCameraId;

    static {
        System.loadLibrary("ndk_camera");
    }

    /**
     * The callback looper is chosen in order: the given handler's looper, the calling thread's
     * looper, then the main looper; with none, posted native events are dropped. The id must parse
     * as a decimal integer, or Integer.parseInt throws before native setup runs.
     */
    SmileCamera(String cameraId, StateCallback cb, Handler handler) {
        mCameraId = cameraId;
        mStateCb = cb;

        if (null != handler) {
            mEventHandler = new EventHandler(this, handler.getLooper());
        } else {
            Looper looper;
            if ((looper = Looper.myLooper()) != null) {
                mEventHandler = new EventHandler(this, looper);
            } else if ((looper = Looper.getMainLooper()) != null) {
                mEventHandler = new EventHandler(this, looper);
            } else {
                mEventHandler = null;
            }
        }

        // Native code gets only a weak reference, so it does not keep this object reachable, and
        // callbacks return early once it has been collected.
        mNdkCamera = nativeSetup(new WeakReference<>(this), Integer.parseInt(mCameraId));
        BioLog.d("AndroidNDKCamera2", "run: mNdkCamera " + mNdkCamera);
    }

    /**
     * 用来获取camera捕获的图像内容
     * @param listener 捕获图像的回调
     */
    public void setOnNativeImageAvailableListener(OnNativeImageAvailableListener listener) {
        mImageListener = listener;
    }

    public long getNativePtr() {
        return mNdkCamera;
    }

    /**
     * Holder used both for frames, where native_image is the native image pointer, and for size
     * entries parsed by strToSize, where it is 0.
     */
    public static class AImage {
        public AImage(int _width, int _height, int _format, long _native_image) {
            width = _width;
            height = _height;
            format = _format;
            native_image = _native_image;
        }

        public int width;
        public int height;
        public int format;
        public long native_image;
    }

    public interface StateCallback {
        int ERROR_CAMERA_IN_USE = 1;
        int ERROR_MAX_CAMERAS_IN_USE = 2;
        int ERROR_CAMERA_DISABLED = 3;
        int ERROR_CAMERA_DEVICE = 4;
        int ERROR_CAMERA_SERVICE = 5;

        void onDisconnected();

        void onError(int error);
    }

    public interface OnNativeImageAvailableListener {
        void onNativeImageAvailable(AImage image);

        void onNativeFrameAvailable(ByteBuffer yPlane, ByteBuffer uvPlane, int width, int height);

        void onNativeCameraError(String reason);
    }

    /**
     * Delivers native events on the chosen looper's thread; as an inner class it reads the outer
     * mStateCb, mImageListener and mAImageMap.
     */
    private class EventHandler extends Handler {
        private static final int MSG_NATIVE_FRAME_AVAILABLE = 2;

        private static final int MSG_DEVICE_DISCONNECTED = 0;
        private static final int MSG_DEVICE_ERROR = 1;
        private SmileCamera mCamera;

        EventHandler(SmileCamera c, Looper looper) {
            super(looper);
            mCamera = c;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DEVICE_DISCONNECTED:
                    if (null != mStateCb) {
                        mStateCb.onDisconnected();
                    }
                    break;
                case MSG_DEVICE_ERROR:
                    if (null != mStateCb) {
                        mStateCb.onError(msg.arg1);
                    }
                    break;
                // The AImage is looked up by the same Message object it was stored under in
                // postEventFromNative, and removed only after the listener returns.
                case MSG_NATIVE_FRAME_AVAILABLE: {
                    if (mImageListener != null) {
                        AImage image = mAImageMap.get(msg);
                        mImageListener.onNativeImageAvailable(image);
                        mAImageMap.remove(msg);
                    }
                }
                break;
                default:
                    break;
            }
        }
    }

    private native long nativeSetup(Object camera_this, int camera_id);

    private native void nativeSetRequestIndices(long ndk_camera, int request_indices);

    private native void setNativeSurfaces(long ndk_camera, Object preview_surface, Object face_surface, Object code_surface);

    private native void nativeStartPreview(long ndk_camera, boolean start);

    private native void nativeRelease(long ndk_camera);

    private native String nativeGetSupportedImageFormat(long ndk_camera, int format);

    private native void nativeSetSoFun(long ndk_camera, int code, String arg1, String arg2, String arg3);

    private native boolean setNativeDataInfo(long ndk_camera, int requestIndices, int w, int h, int fmt);

    private native void nativeSetMeteringArea(long ndk_camera, float x1, float y1, float x2, float y2);

    private native void nativeDumpImage(long ndk_camera);

    /*called from the native code*/
    @SuppressWarnings("unused")
    private static void postEventFromNative(Object camera_weak_ref, int what,
                                            int arg1, int arg2, int fmt, long aImage) {
        // This is the weak reference given to nativeSetup; a null result means the Java object is
        // gone and the event is dropped.
        SmileCamera c = (SmileCamera) ((WeakReference) camera_weak_ref).get();
        if (null == c) {
            return;
        }

        if (null != c.mEventHandler) {
            Message m = c.mEventHandler.obtainMessage(what, arg1, arg2, null);
            // For frame events arg1 and arg2 are width and height; the AImage is stored before
            // sendMessage so handleMessage can find it.
            if (what == EventHandler.MSG_NATIVE_FRAME_AVAILABLE) {
                c.mAImageMap.put(m, new AImage(arg1, arg2, fmt, aImage));
            }
            c.mEventHandler.sendMessage(m);
        }
    }

    // callback from native
    @SuppressWarnings("unused")
    private static void onNativeFrameCome(Object camera_weak_ref, ByteBuffer y, ByteBuffer uv, int width, int height) {
        // Unlike posted events, this reaches the listener directly on whatever thread native code
        // calls from.
        final SmileCamera c = (SmileCamera) ((WeakReference) camera_weak_ref).get();

        if (null == c) {
            return;
        }

        BioLog.w("AndroidNDKCamera2", "invalidate indices disturb:" + width + " sign:" + uv + " tag:" + height);
        OnNativeImageAvailableListener listener = c.mImageListener;
        if (null != listener) {
            listener.onNativeFrameAvailable(y, uv, width, height);
        }
    }

    // callback from native
    @SuppressWarnings("unused")
    private static void onNativeCameraError(Object camera_weak_ref, String msg) {
        // Also runs the listener on the native caller's thread rather than through EventHandler.
        final SmileCamera c = (SmileCamera) ((WeakReference) camera_weak_ref).get();
        if (null == c) {
            return;
        }
        BioLog.w("AndroidNDKCamera2", "onNativeCameraError:" + msg);
        OnNativeImageAvailableListener listener = c.mImageListener;
        if (null != listener) {
            listener.onNativeCameraError(msg);
        }
    }

    // set camera capture indices
    public void setRequestIndices(int request_indices) {
        // Zero or negative masks are ignored, and the native side is called only on a change, so
        // setting 0x03 twice makes one native call.
        if (request_indices <= 0) {
            BioLog.w("AndroidNDKCamera2", "invalidate indices " + request_indices);
            return;
        }
        synchronized (mLock) {
            if (mRequestIndices != request_indices) {
                mRequestIndices = request_indices;
                BioLog.d("AndroidNDKCamera2", "new request indices " + request_indices);
                nativeSetRequestIndices(mNdkCamera, request_indices);
            }
        }
    }

    public int getRequestIndices() {
        synchronized (mLock) {
            return mRequestIndices;
        }

    }

    // set preview surface
    public void setPreviewSurface(Surface preview) {
        mPreviewSurface = preview;
    }

    // set face detection surface
    public void setFaceSurface(Surface face) {
        mFaceSurface = face;
    }

    public void setCodeSurface(Surface code) {
        mCodeSurface = code;
    }

    // set native information
    public boolean setFaceDataInfo(int w, int h, int fmt) throws IllegalAccessException {
        // Allowed only when no face surface is set, otherwise it throws; the face stream's size
        // and format then go to native code under FACE_REQUEST_INDEX.
        if (mFaceSurface != null) {
            throw new IllegalAccessException("Face Surface is not null");
        }

        synchronized (mLock) {
            return setNativeDataInfo(mNdkCamera, FACE_REQUEST_INDEX, w, h, fmt);
        }
    }

    public boolean setCodeDataInfo(int w, int h, int fmt) throws IllegalAccessException {
        // Same rule for the code stream: data info is accepted only when no code surface is set,
        // and is sent under CODE_REQUEST_INDEX.
        if (mCodeSurface != null) {
            throw new IllegalAccessException("Code surface is not null");
        }

        synchronized (mLock) {
            return setNativeDataInfo(mNdkCamera, CODE_REQUEST_INDEX, w, h, fmt);
        }
    }

    public boolean setRequestImage(int type, int w, int h, int fmt) {
        synchronized (mLock) {
            // type is passed through unchecked as the request index, so it is expected to be one
            // of the flags above.
            return setNativeDataInfo(mNdkCamera, type, w, h, fmt);
        }
    }

    public void setMeteringArea(float x1, float y1, float x2, float y2) {
        // Coordinates must lie in 0..1 inclusive; (0.25, 0.25, 0.75, 0.75) is sent, while x2 = 1.2
        // only logs an error and nothing reaches native code.
        if (x1 < 0 || x1 > 1 || y1 < 0 || y1 > 1 || x2 < 0 || x2 > 1 || y2 < 0 || y2 > 1) {
            BioLog.e("AndroidNDKCamera2", "Requested metering areas are malformed");
            return;
        }
        nativeSetMeteringArea(mNdkCamera, x1, y1, x2, y2);
    }

    public void startCapture() {
        BioLog.d("AndroidNDKCamera2", "startCapture ");
        if (mNdkCamera == 0) {
            return;
        }

        synchronized (mLock) {
            // Surfaces are sent to native code here, just before preview starts, so the surface
            // setters must be called before startCapture to take effect.
            setNativeSurfaces(mNdkCamera, mPreviewSurface, mFaceSurface, mCodeSurface);
        }

        nativeStartPreview(mNdkCamera, true);
    }

    public void stopCapture() {
        if (mNdkCamera == 0) {
            return;
        }

        nativeStartPreview(mNdkCamera, false);
    }

    public void close() {
        if (mNdkCamera != 0) {
            nativeRelease(mNdkCamera);
            // Resetting to 0 makes later startCapture, stopCapture and close return without native
            // calls.
            mNdkCamera = 0;
        }
    }

    public List<AImage> getSupportedPreviewSizes(int format) {
        // Native code returns a comma-separated size string, which splitSize turns into entries,
        // or null when there are none.
        return splitSize(nativeGetSupportedImageFormat(mNdkCamera, format));
    }

    public void setSoFun(int argCount, String path) {
        // Two-argument form passes empty strings for the init and process arguments.
        setSoFun(argCount, path, "", "");
    }

    public void setSoFun(int argCount, String lib, String init, String process) {
        nativeSetSoFun(mNdkCamera, argCount, lib, init, process);
    }

    /**
     * Splits size.
     */
    private ArrayList<AImage> splitSize(String strs) {
        // Splits on commas and skips entries strToSize rejects; returns null rather than an empty
        // list, so callers must handle null. For example "640x480x3,1280x720x3" yields two
        // entries.
        if (strs == null) {
            return null;
        }

        TextUtils.StringSplitter mSplitter = new TextUtils.SimpleStringSplitter(',');
        mSplitter.setString(strs);

        ArrayList<AImage> result = new ArrayList<>();
        for (String item : mSplitter) {
            AImage pair = strToSize(item);
            if (pair != null) {
                result.add(pair);
            }
        }
        if (result.size() == 0) {
            return null;
        }
        return result;
    }

    /**
     * Converts string to AImage object.
     */
    private AImage strToSize(String str) {
        // Expects "WxHxF": "640x480x3" gives width 640, height 480 and format 3. Fewer than three
        // parts logs and returns null, extra parts are ignored, and non-numeric parts throw
        // NumberFormatException.
        if (TextUtils.isEmpty(str)) {
            return null;
        }
        String[] pair = str.split("x");
        if (pair.length >= 3) {
            String w = pair[0];
            String h = pair[1];
            String fmt = pair[2];
            return new AImage(Integer.parseInt(w), Integer.parseInt(h), Integer.parseInt(fmt), 0);
        }

        BioLog.e("AndroidNDKCamera2", "Invalid size parameter string=" + str);
        return null;
    }

    public void dumpImage() {
        nativeDumpImage(mNdkCamera);
    }
}
