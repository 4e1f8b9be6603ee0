/*
 * Runs a front camera through the native SmileCamera wrapper and reports frames, success and
 * errors to an ICameraCallback. When opening fails, a native error arrives, frame sizes keep
 * mismatching or the stream stays silent, it falls back to the Camera1 path through
 * onDegradeToCamera1. startPreview and stopCamera only post messages, so doStart and doStop run on
 * the worker looper owned by CameraHandler. That same handler is passed to the camera when it is
 * opened. Each matching native frame is copied into a shared direct buffer sized from the chosen
 * preview, wrapped in CameraData and handed to the callback. A watchdog posted from the
 * constructor degrades 2.5 seconds later unless a frame has already succeeded, and it keeps
 * waiting while camera permission is missing.
 */
package com.alipay.zoloz.hardware.camera2;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import androidx.core.app.ActivityCompat;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.mobile.security.faceauth.circle.protocol.DeviceSetting;
import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.hardware.camera.CameraParams;
import com.alipay.zoloz.hardware.camera.ICameraCallback;
import com.alipay.zoloz.hardware.camera.ICameraInterface;
import com.alipay.zoloz.hardware.camera.impl.AbsCamera1Impl;
import com.alipay.zoloz.hardware.camera.impl.CameraType;
import com.alipay.zoloz.hardware.camera.widget.CameraSurfaceView;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AndroidNDKCamera2 implements ICameraInterface, SmileCamera.StateCallback, SmileCamera.OnNativeImageAvailableListener {



    /**
     * Built on the caller's worker looper; start, stop, posted tasks and the watchdog all run
     * through it.
     */
    public final Handler mWorkHandler;
    /**
     * Holds the constructor's starting values until doStart replaces the color size and rotation
     * with those of the opened camera.
     */
    protected      CameraData mCameraParam;
    public static final  String TAG                 = "AndroidNDKCamera2";
    /**
     * Message codes for CameraHandler: stop, start, and a Runnable carried in msg.obj.
     */
    private static final int    CODE_STOP           = 0;
    private static final int    CODE_START          = 1;
    private static final int    CODE_TASK           = 2;
    /**
     * Milliseconds the watchdog waits before checking whether any frame has succeeded.
     */
    private static final int    CHECK_TIME_GAP      = 2500;

    public static final  int    ANGLE_0           = 0;
    public static final  int    ANGLE_90          = 90;
    public static final int    ANGLE_270         = 270;

    private AbsCamera1Impl mCameraImpl;
    private SmileCameraKit mSmileCamKit           = null;
    private SmileCamera    mCamera                = null;
    /**
     * True from startCapture until doStop; onNativeFrameAvailable drops every frame while it is
     * false.
     */
    private boolean        mIsStarted             = false;
    private Surface        mPreviewSurface        = null;
    private DeviceSetting  mDeviceSetting         = null;
    /**
     * Bit mask for setRequestIndices; both start paths OR together the preview and face requests.
     */
    private int            mRequestIndices        = 0;
    /**
     * Set when doStart finishes opening, and reset to -1 once the first frame's latency has been
     * logged, so that latency is logged once per start.
     */
    private long           mStartTime             = -1;
    private Context        mContext = null;
    /**
     * Counts consecutive frames whose capacity does not match the face buffer; at 10, frames are
     * ignored until doStart resets it.
     */
    private int byteBufferErrorCount         = 0;
    /**
     * isCameraInit pairs initCamera with releaseCamera, and isCameraStreamOk turns true on the
     * first good frame, which silences the watchdog.
     */
    private boolean isCameraInit          = false;
    private boolean isCameraStreamOk         = false;
    /**
     * isCheckPermission limits the missing-permission error to one report, and isDowngraded
     * latches once a callback has been told to degrade.
     */
    private boolean isCheckPermission         = false;
    private boolean isDowngraded        = false;
    private boolean isSuccessCallback        = false ;
    private Runnable mRunnable;

    /**
     * The watchdog is posted here, so the 2.5 seconds count from construction, not from
     * startPreview. A failed kit lookup is only logged; doStart later degrades because the kit is
     * null.
     */
    public AndroidNDKCamera2(Context context, Looper workerLooper) {
        mRunnable = new Runnable() {
            @Override
            public void run() {
                checkStreamError();
            }
        };
        mWorkHandler = new CameraHandler(workerLooper);
        mCameraParam = new CameraData(640, 480, 0, 90, false);
        mContext = context;
        try {
            mSmileCamKit = SmileCameraKit.getInstance(context);
        } catch (IllegalAccessException e) {
            BioLog.w(TAG, e);
        }
        mWorkHandler.postDelayed(mRunnable, CHECK_TIME_GAP);
    }

    /**
     * Does nothing once any frame has succeeded. With permission granted it requests a degrade;
     * without it, it reposts itself every 2.5 seconds.
     */
    private void checkStreamError() {
        if (isCameraStreamOk) {
            return;
        }
        if (hasCameraPermission()) {
            degrade2Camera1("5_CAMERA_OPEN_COLOR_DEVICE_STREAM_ERROR", "steamError");
        } else {
            mWorkHandler.postDelayed(mRunnable, CHECK_TIME_GAP);
        }
    }

    /**
     * Returns false after releaseCamera has cleared the context.
     */
    private boolean hasCameraPermission() {
        if (mContext == null) {
            return false;
        }
        return ActivityCompat.checkSelfPermission(mContext, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onDisconnected() {
        BioLog.w(TAG, "onDisconnected--");
    }

    /**
     * Any error code from the state callback requests a degrade, with the code as its message.
     */
    @Override
    public void onError(int err) {
        BioLog.w(TAG, "onError-- err=" + err);
        degrade2Camera1("2_CAMERA_OPEN_COLOR_DEVICE_ON_ERROR", "" + err);
    }

    public void setSurface(Surface surface) {
        mPreviewSurface = surface;
    }

    /**
     * Synchronized with doStop and normally reached through CODE_START. With no camera it opens
     * the front camera, picks a size, sets rotation, allocates the face buffer and starts capture;
     * each failure degrades and returns. With a camera present it only restarts capture if it is
     * stopped.
     */
    synchronized public void doStart() {
        if (isDowngraded) {
            BioLog.e(TAG, "has been isDowngraded");
            return;
        }
        // Cleared so mismatches from an earlier run do not count toward this run's limit of 10.
        byteBufferErrorCount = 0;
        final long startTime = System.currentTimeMillis();

        String errorString = "";
        if (mCamera == null) {
            try {
                if (hasCameraPermission()) {
                    if (mSmileCamKit == null) {
                        BioLog.e(TAG, "mSmileCamKit is null");
                        degrade2Camera1("1_CAMERA_OPEN_COLOR_DEVICE_ERROR", "mSmileCamKit is null");
                        return;
                    }
                    final String frontCameraId = mSmileCamKit.getFrontCameraID();
                    // The kit reports the lack of a front camera as the string "-1".
                    if ("-1".equals(frontCameraId)) {
                        BioLog.e(TAG, "has no cameraID");
                        degrade2Camera1("1_CAMERA_OPEN_COLOR_NDK_DEVICE_ERROR", "has no cameraID");
                        return;
                    }
                    mCamera = mSmileCamKit.open(frontCameraId, this, mWorkHandler);

                    if (mCamera == null) {
                        BioLog.e(TAG, "camera is null");
                        degrade2Camera1("1_CAMERA_OPEN_COLOR_DEVICE_ERROR", "camera is null");
                        return;
                    }
                    mCamera.setOnNativeImageAvailableListener(this);

                    List<SmileCamera.AImage> colorCandidates = mCamera.getSupportedPreviewSizes(ImageFormat.YUV_420_888);
                    // Size choice is left to the kit, given the YUV_420_888 candidates, 1.33f and
                    // 480; a null result degrades.
                    final SmileCamera.AImage previewSize = mSmileCamKit.getPropPreviewSizeWithServerConfig(colorCandidates,1.33f,480);
                    if (previewSize == null) {
                        BioLog.e(TAG, "size not supported");
                        degrade2Camera1("1_CAMERA_OPEN_COLOR_NDK_DEVICE_ERROR", "size not supported");
                        return;
                    }

                    CameraCharacteristics characteristics = SmileCameraKit.getCameraCharacteristicsForCameraId(mContext,frontCameraId);
                    int rotate = mCameraParam.rotate;

                    if (characteristics != null) {
                        Integer rotationNum = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
                        if (null != rotationNum) {
                            // For example, a sensor orientation of 270 gives 90, 90 gives 270, and
                            // 0 stays 0. Without characteristics or the key, the starting rotate
                            // is kept.
                            rotate = (360 - rotationNum) % 360;
                        }
                    }
                    mCameraParam.rotate = rotate;
                    mCameraParam.setColorWidth(previewSize.width);
                    mCameraParam.setColorHeight(previewSize.height);

                    mRequestIndices = SmileCamera.PREVIEW_REQUEST_INDEX | SmileCamera.FACE_REQUEST_INDEX;

                    // The static buffer is allocated only when null, with length() bytes for the
                    // frame mode; mode 0 at 640x480 gives 460800. doStop clears it, so the next
                    // open sizes it afresh.
                    if (mByteBufferFace == null ) {
                        mByteBufferFace = ByteBuffer.allocateDirect(length(mCameraParam.getColorWidth(), mCameraParam.getColorHeight(), mCameraParam.getColorFrameMode()));
                    }

                    BioLog.i(TAG, "mCamera.startCapture(): scanMode="+"" +
                            ", previewSize=[" + mCameraParam.getColorWidth() + " x " + mCameraParam.getColorHeight() + "]" +
                            ", rotate=" + mCameraParam.getRotate() );
                    mCamera.setPreviewSurface(mPreviewSurface);
                    mCamera.setFaceDataInfo(mCameraParam.getColorWidth(), mCameraParam.getColorHeight(),
                            ImageFormat.YUV_420_888);
                    mCamera.setRequestIndices(mRequestIndices);
                    mCamera.startCapture();
                    mIsStarted = true;
                } else {
                	// Missing permission is reported once, with error code -1 passed to the
                	// callback. Later calls return quietly, while the watchdog keeps reposting
                	// until permission arrives.
                	if(isCheckPermission){
                		return;
                	}
                	BioLog.e(TAG, "has no Permission");
                	isCheckPermission = true;
                	onError(1, 
                			-1, 
                			"has no Permission");
                	return;
                }
            } catch (Throwable t) {
                errorString = t.toString();
                degrade2Camera1("1_CAMERA_OPEN_COLOR_NDK_DEVICE_ERROR", errorString);
                // The camera may have been opened before the failure; it is closed, not dropped.
                if (mCamera != null) {
                    mCamera.close();
                }
                mCamera = null;
                BioLog.e(AndroidNDKCamera2.TAG, t);
            }
            // Reached after success or after a caught failure, but not after the early returns.
            mStartTime = System.currentTimeMillis();

            Map<String, String> extras = new HashMap<String, String>();
            extras.put("elapsedTime", "" + (mStartTime - startTime));
            if (!TextUtils.isEmpty(errorString)) {
                extras.put("errorString", errorString);
            }
        } else {
            if (isDowngraded) {
                BioLog.e(TAG, getClass().getSimpleName() + ".doStart() ignore, null != mCamera, and isDemotion!");
                return;
            } else if (!mIsStarted) {
                // Restarts capture on the already open camera with the same request mask, without
                // reopening it or choosing a new size.
                mRequestIndices = SmileCamera.PREVIEW_REQUEST_INDEX | SmileCamera.FACE_REQUEST_INDEX;
                mIsStarted = true;
                mCamera.setRequestIndices(mRequestIndices);
                mCamera.startCapture();
                BioLog.d(TAG, "AndroidNDKCamera2.doStart() end with (isStarted=true). cost " + (System.currentTimeMillis() - startTime) + " ms.");
            } else {
                BioLog.v(TAG, getClass().getSimpleName() + ".doStart() ignore, null != mCamera, and has started!");
            }
        }
    }


    private void degrade2Camera1(final String errCode, final String errMsg) {
        // Both the log line and the callback message append Build.MODEL and the OS brand from
        // NDKCameraUtil.
        final String message = "AndroidNDKCamera2.demotion() Build.MODEL："+Build.MODEL+" code: " + errCode + " msg：" + errMsg+"_os:"+ NDKCameraUtil.getOSVersion();
        BioLog.e(TAG, message);
        // The stored support flag is cleared on every call, repeats included; with a null context
        // (after releaseCamera) nothing is written.
        DegradeUtil.put(mContext);

        if (isDowngraded)
            return;

        // isDowngraded is set only when a callback exists, so with none set a later call can still
        // notify one.
        if (mCallback != null) {
            mCallback.onDegradeToCamera1(errCode,errMsg+"+Build.MODEL_"+Build.MODEL+"_os:"+ NDKCameraUtil.getOSVersion());
            isDowngraded = true;
        }
    }

    /**
     * The callback is cleared before capture stops, so later frames, errors and degrades are not
     * delivered to the old listener. If capture was never started, the camera is only closed.
     */
    synchronized public void doStop() {
        final long startTime = System.currentTimeMillis();

        if (mCamera == null) {
            BioLog.e(TAG, getClass().getSimpleName() + ".doStop() null == mCamera");
        } else {
            mCallback = null;
            if (!mIsStarted) {
                BioLog.e(TAG, "mIsStarted is false");
                mCamera.close();
                mCamera = null;
                return;
            }
            // Cleared first so frames that arrive during teardown are dropped at the top of
            // onNativeFrameAvailable.
            mIsStarted = false;
            try {
                BioLog.d(TAG, "mCamera.stopPreview()");
                mCamera.stopCapture();
                mCamera.close();
                mCamera.setPreviewSurface(null);
                mCamera = null;
            } catch (Throwable t) {
                onError(1, 201, "Camera error.");
                mCamera = null;
            }
            BioLog.d(TAG, getClass().getSimpleName() + ".doStop() => mCamera.release()");

            // Releases the static buffers so the next start allocates them for its own sizes.
            mByteBufferFace = null;
            mByteBufferFaceSign = null;

            byteBufferErrorCount = 0;

            BioLog.d(TAG, getClass().getSimpleName() + ".doStop() cost " + (System.currentTimeMillis() - startTime) + " ms.");
        }
    }

    @Override
    public void onNativeImageAvailable(SmileCamera.AImage image) {
        BioLog.e(TAG, "onNativeImageAvailable");
    }

    /**
     * An empty message is replaced so the degrade reason is never blank.
     */
    @Override
    public void onNativeCameraError(String msg) {
        if (TextUtils.isEmpty(msg)) {
            msg = "onNativeCameraError";
        }
        BioLog.e(TAG, msg);
        degrade2Camera1("4_CAMERA_OPEN_COLOR_NATIVE_ERROR", msg);
    }

    /**
     * Static, so every instance shares them. The face buffer is sized in doStart, and the
     * face-sign buffer is sized from the first face data that arrives after each doStop.
     */
    private static ByteBuffer mByteBufferFace = null;
    private static ByteBuffer mByteBufferFaceSign = null;

    @Override
    public void onNativeFrameAvailable(ByteBuffer byteBuffer,ByteBuffer faceSignData, int frameType, int dataStride) {
        if (!mIsStarted)
            return;
        if (byteBufferErrorCount >= 10) {
            return;
        }

        if (mStartTime > 0) {
            BioLog.d(TAG, "AndroidNDKCamera2" + "first frame cost " + (System.currentTimeMillis() - mStartTime) + " ms.");
            mStartTime = -1;
        }
        ByteBuffer byteBufferTmp = mByteBufferFace;
        if (byteBuffer.capacity() == byteBufferTmp.capacity()) {
            // Rewind, put, flip leaves the buffer readable from position 0 up to the number of
            // bytes copied.
            byteBufferTmp.rewind();
            byteBufferTmp.put(byteBuffer);
            byteBufferTmp.flip();
            byteBufferErrorCount = 0;

            //Face
            if(mByteBufferFaceSign == null ){
                // Allocated from the first face data's capacity and reused until doStop clears it.
                mByteBufferFaceSign = ByteBuffer.allocateDirect(faceSignData.capacity());
            }
            mByteBufferFaceSign.rewind();
            mByteBufferFaceSign.put(faceSignData);
            mByteBufferFaceSign.flip();

            onFrame(1, byteBufferTmp,mByteBufferFaceSign, frameType, dataStride);

            // Every good frame calls this, but onSuccess fires only once.
            successCallback();
        } else {
            byteBufferTmp.clear();
            byteBufferErrorCount++;
            BioLog.w(TAG, "this maybe the last cache frame,"
                    + "byteBuffer capacity=" + byteBufferTmp.capacity()
                    + ",remaing=" + byteBufferTmp.remaining()
                    + ",but data.len=" + byteBuffer.capacity());
            // Degrades on the tenth consecutive mismatch; the check at entry then drops all
            // further frames.
            if (byteBufferErrorCount >= 10) {
                degrade2Camera1("3_CAMERA_OPEN_COLOR_DEVICE_BUFFER_ERROR", "" + frameType);
            }
        }
    }

    /**
     * Builds a new CameraData around the buffer, with both size pairs taken from mCameraParam, and
     * hands it to the callback if one is set.
     */
    protected final void onFrame(int cameraType, ByteBuffer byteBuffer,ByteBuffer faceinfo, int width, int height) {
        CameraData p = new CameraData(byteBuffer,mCameraParam.getColorWidth(), mCameraParam.getColorHeight(),
                0, null, 0, 0, mCameraParam.getColorWidth(), mCameraParam.getColorHeight());
        if (this.mCallback != null) {
            mCallback.onPreviewFrame(p);
        }
    }

    /**
     * Assigned by setCallback and cleared by doStop; every use checks for null because the camera
     * callbacks can run after doStop.
     */
    protected ICameraCallback mCallback;

    @Override
    public void initCamera(DeviceSetting deviceSetting) {
        if (isCameraInit) {
            return;
        }

        if (deviceSetting != null) {
            mDeviceSetting = deviceSetting;
        }

        isCameraInit = true;
    }

    @Override
    public void releaseCamera() {
        if (mWorkHandler != null) {
            mWorkHandler.removeCallbacks(mRunnable);
        }

        if (!isCameraInit) {
            return;
        }
        isCameraInit = false;
        mContext = null;
        CameraSurfaceView.release();
    }

    /**
     * Stopping is asynchronous: CODE_STOP makes CameraHandler call doStop later on the worker
     * looper.
     */
    @Override
    public void stopCamera() {
        BioLog.d(TAG, "stopCamera, isDowngraded: " + isDowngraded);

        // A degraded camera is stopped and closed too.
        mWorkHandler.sendEmptyMessage(CODE_STOP);  // 走 NDK 卸载
    }

    @Override
    public boolean isMirror() {
        return false;
    }

    @Override
    public void startCamera() {

    }

    @Override
    public CameraParams getCameraParams() {
        return null;
    }

    @Override
    public void setCameraParams(List<CameraType> params) {

    }

    @Override
    public void setOntShotPreviewCallback() {

    }

    @Override
    public void openCamera(DeviceSetting devSetting) {

    }

    @Override
    public void resumePreview() {

    }

    @Override
    public void stopPreview() {

    }

    @Override
    public void startPreview(SurfaceHolder holder, float previewRegionRatio, int height, int hAlign) {

        // The surface is stored before CODE_START is posted, so doStart has it when it opens the
        // camera.
        mPreviewSurface = holder.getSurface();
        BioLog.d(TAG, "startPreview");

        mWorkHandler.sendEmptyMessage(CODE_START); // 走 NDK 加载
    }

    @Override
    public void setCallback(ICameraCallback callback) {
        mCallback = callback;

    }

    @Override
    public void closeCamera() {

    }

    @Override
    public Object getUVCCamera() {
        return null;
    }

    @Override
    public String getCameraSN() {
        return null;
    }

    @Override
    public Rect getROI() {
        return null;
    }

    /**
     * Returns the starting rotate until doStart has read the sensor orientation.
     */
    @Override
    public int getCameraViewRotation() {
        return mCameraParam.rotate;
    }

    @Override
    public void resetParams() {

    }

    @Override
    public String getFirmwareVersion() {
        return null;
    }

    @Override
    public void initCamera(int width, int height, boolean isMirror) {

    }

    @Override
    public int getColorMode() {
        return 0;
    }

    @Override
    public PointF colorToDepth(PointF point) {
        return null;
    }

    @Override
    public PointF depthToColor(PointF point) {
        return null;
    }

    @Override
    public void setFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener onFrameAvailableListener) {

    }

    @Override
    public void autoFocus(List<Camera.Area> areas, Camera.AutoFocusCallback af) {

    }

    @Override
    public int getDepthWidth() {
        return 0;
    }

    @Override
    public int getDepthHeight() {
        return 0;
    }

    /**
     * Color and preview sizes are the same values, both read from mCameraParam.
     */
    @Override
    public int getColorWidth() {
        return getPreviewWidth();
    }

    @Override
    public int getColorHeight() {
        return getPreviewHeight();
    }

    @Override
    public int getPreviewWidth() {
        return mCameraParam.getColorWidth();
    }

    @Override
    public int getPreviewHeight() {
        return mCameraParam.getColorHeight();
    }

    /**
     * Only errorCode reaches the callback, and only when a callback is set.
     */
    protected final void onError(int cameraType, int errorCode, String errorInfo) {
        if (this.mCallback != null) {
            this.mCallback.onError(errorCode);
        }
    }

    /**
     *
     * @param  type frame mode
     * @return int Number of bytes for the given format.
     */
    public static int length(int width, int height, int type) {
        int rt = 0;
        switch (type) {
            case 1:
            case 3:
                rt = width * height * 4;
                break;
            case 4:
                rt = width * height * 3;
                break;
            case 2:
                rt = width * height * 3;
                break;
            case 0:
                rt = width * height * 3 / 2;
                break;
            default:
                break;
        }
        return rt;
    }

    /**
     * Marks the stream healthy so checkStreamError returns at once, and cancels the pending
     * watchdog. onSuccess is called at most once, counted only when a callback was present to
     * receive it.
     */
    private void successCallback() {
        isCameraStreamOk = true;

        if (mCallback != null && !isSuccessCallback) {
            mCallback.onSuccess();
            isSuccessCallback = true;
        }
        if (mWorkHandler != null)
            mWorkHandler.removeCallbacks(mRunnable);
    }


    /**
     * Runs start, stop and posted tasks in order on the worker looper; a task that throws is
     * logged and the looper keeps running.
     */
    class CameraHandler extends Handler {
        CameraHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CODE_START:
                    doStart();
                    break;
                case CODE_STOP:
                    doStop();
                    break;
                case CODE_TASK:
                    try {
                        ((Runnable) msg.obj).run();
                    } catch (Throwable t) {
                        BioLog.w(AndroidNDKCamera2.TAG, t);
                    }
                    break;
                default:break;
            }
            super.handleMessage(msg);
        }
    }

}
