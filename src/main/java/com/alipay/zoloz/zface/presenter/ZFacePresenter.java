/*
 * Drives a face session. start begins sensor caching, the liveness service and a Camera1 camera.
 * Each preview frame is copied into a TGFrame for the service, whose callbacks go to the view and
 * to the subclass through handleEvent and innerHandleFinished. The subclass builds the blob and
 * calls onComplete, which uploads it. A network or server error while mRetries is below retryLimit
 * restarts the service through retry; otherwise the upload's code goes to view.onResult.
 * otherBlobElem gathers extra blob elements and is emptied on each retry.
 */
package com.alipay.zoloz.zface.presenter;

import android.content.Context;
import android.os.Build;
import android.os.HandlerThread;

import com.alibaba.fastjson.JSON;
import com.alipay.mobile.security.bio.common.record.MetaRecord;
import com.alipay.mobile.security.bio.sensor.SensorCacheCollector;
import com.alipay.mobile.security.bio.sensor.SensorCollectors;
import com.alipay.mobile.security.bio.sensor.SensorDataCache;
import com.alipay.mobile.security.bio.service.BioAppDescription;
import com.alipay.mobile.security.bio.service.BioAppManager;
import com.alipay.mobile.security.bio.service.BioServiceManager;
import com.alipay.mobile.security.bio.service.BioUploadCallBack;
import com.alipay.mobile.security.bio.service.BioUploadResult;
import com.alipay.mobile.security.bio.service.BioUploadService;
import com.alipay.mobile.security.bio.service.ZimRecordService;
import com.alipay.zoloz.config.ConfigCenter;
import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.hardware.camera.ICameraCallback;
import com.alipay.zoloz.hardware.camera.ICameraInterface;
import com.alipay.zoloz.hardware.camera.PreviewData;
import com.alipay.zoloz.hardware.camera.impl.AbsCamera1Impl;
import com.alipay.zoloz.hardware.camera.widget.AbsSurfaceView;
import com.alipay.zoloz.hardware.camera2.AndroidNDKCamera2;
import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.toyger.blob.ToygerBlobManager;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.toyger.face.LivenessAction;
import com.alipay.zoloz.toyger.face.ToygerFaceInfo;
import com.alipay.zoloz.toyger.face.ToygerFaceService;
import com.alipay.zoloz.zface.beans.FaceRemoteConfig;
import com.alipay.zoloz.zface.beans.FrameStateData;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs a face session: camera frames go to the liveness algorithm, whose events go to the view;
 * when it finishes, the blob is built (innerHandleFinished), sealed and uploaded, and the upload's
 * answer becomes the caller's result. An upload that fails on the network starts the session
 * again, up to the configuration's retry limit.
 */
public abstract class ZFacePresenter extends ZFaceBasePresenter implements ICameraCallback, ToygerFaceService.Callback {
    /**
     * The code the view gets when the upload answers OK; other upload codes reach the view
     * unchanged.
     */
    public static final int RESULT_SUCCESS = 500;
    public static final int RESULT_CAMERA_ERROR = 101;

    public final ZFaceCallback view;
    public final Context context;
    public final AbsSurfaceView mSurfaceView;
    public final ToygerFaceService mToygerFaceService;
    /**
     * Copy-on-write, so elements added from other threads don't conflict with a reader iterating
     * the list while it builds the blob.
     */
    public final List<FaceBlobElement> otherBlobElem = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a value written on one thread, as in onPreviewFrame or switchCamera, is seen on
     * others.
     */
    public volatile ICameraInterface mCameraInterface;
    public volatile PreviewData mPreviewData;
    public volatile int mCameraPreviewWidth;
    public volatile int mCameraPreviewHeight;
    protected final String mAppTag;
    private final FaceRemoteConfig mRemoteConfig;
    private final List<LivenessAction> mLivenessActions = new ArrayList<>();
    private SensorCacheCollector mSensors;
    private HandlerThread mNdkCameraThread;
    private int mRetries;

    public ZFacePresenter(ZFaceCallback callback, String appTag, AbsSurfaceView glView) {
        view = callback;
        mAppTag = appTag;
        mSurfaceView = glView;
        BioServiceManager manager = BioServiceManager.getCurrentInstance();
        context = manager.getBioApplicationContext();
        BioAppDescription session = manager.getBioService(BioAppManager.class).getBioAppDescription(appTag);
        // With no session or no cfg, the default configuration applies: no actions and a
        // retryLimit of 1.
        mRemoteConfig = FaceRemoteConfig.parse(session == null ? null : session.getCfg());
        for (String action : mRemoteConfig.actions) {
            // Each action's index is its position in the cfg list: ["head", "mouth_open"] gives
            // indexes 0 and 1.
            mLivenessActions.add(new LivenessAction(mLivenessActions.size(), action));
        }
        // The blob manager makes its random AES key here, so every blob this manager seals uses
        // one key, retries included.
        mToygerFaceService = new ToygerFaceService(new ToygerBlobManager(ConfigCenter.getInstance().getRSAPublicKey()));
    }

    public FaceRemoteConfig getRemoteConfig() {
        return mRemoteConfig;
    }

    @Override
    public List<LivenessAction> getLivenessActions() {
        return mLivenessActions;
    }

    @Override
    public void start() {
        mSensors = new SensorCacheCollector(new SensorCollectors.SensorType[]{SensorCollectors.SensorType.DEVICEPOSE,
                SensorCollectors.SensorType.GYROSCOPE, SensorCollectors.SensorType.ACCELEROMETER}, context);
        mSensors.startCacheCollector();
        // The service starts before the camera, so the first preview frames find it running.
        mToygerFaceService.start(mLivenessActions, mRemoteConfig.falcon, this);
        switchCamera(true);
    }

    @Override
    public void switchCamera(boolean useCamera1) {
        // The previous camera is stopped and released first, so only one camera holds the preview
        // surface.
        releaseCamera();
        ICameraInterface camera;
        if (useCamera1) {
            camera = new AbsCamera1Impl();
        } else {
            // The NDK handler thread is made once and reused on later switches; release quits it.
            if (mNdkCameraThread == null) {
                mNdkCameraThread = new HandlerThread("zface-ndk-camera");
                mNdkCameraThread.start();
            }
            camera = new AndroidNDKCamera2(context, mNdkCameraThread.getLooper());
        }
        mCameraInterface = camera;
        camera.setCallback(this);
        camera.initCamera(null);
        camera.startPreview(mSurfaceView.getHolder(), 1f, 0, 0);
    }

    @Override
    public void releaseCamera() {
        ICameraInterface camera = mCameraInterface;
        mCameraInterface = null;
        if (camera != null) {
            camera.stopCamera();
            camera.releaseCamera();
        }
    }

    @Override
    public void onPreviewFrame(CameraData cameraData) {
        // duplicate has its own position, so reading leaves the camera buffer's position
        // unchanged, and the copy keeps this frame's bytes apart from that buffer.
        ByteBuffer color = cameraData.getColorData().duplicate();
        byte[] bytes = new byte[color.remaining()];
        color.get(bytes);
        mCameraPreviewWidth = cameraData.getPreviewWidth();
        mCameraPreviewHeight = cameraData.getPreviewHeight();
        mPreviewData = new PreviewData(bytes);
        TGFrame frame = new TGFrame();
        frame.data = bytes;
        ICameraInterface camera = mCameraInterface;
        // The algorithm's rotation counts the other way: a view rotation of 90 gives 270, and no
        // camera gives 360.
        frame.rotation = 360 - (camera == null ? 0 : camera.getCameraViewRotation());
        frame.width = mCameraPreviewWidth;
        frame.height = mCameraPreviewHeight;
        processImage(cameraData, frame);
    }

    /** Gives a frame to the liveness algorithm. */
    public void processImage(CameraData cameraData, TGFrame tgFrame) {
        mToygerFaceService.processImage(tgFrame);
    }

    @Override
    public void onSuccess() {
        record("cameraStart", new HashMap<String, String>());
    }

    @Override
    public void onError(int errorCode) {
        // A camera error ends the session; error code 2 gives result 101 with sub code "CAMERA_2".
        view.onResult(RESULT_CAMERA_ERROR, "CAMERA_" + errorCode, "camera error " + errorCode);
    }

    @Override
    public void onAlgorithmEvent(int event, Map<String, Object> extInfo) {
        // The view hears each event before the subclass handles it.
        view.onEvent(event, extInfo);
        handleEvent(event, extInfo);
    }

    /** Events of the current action, for a presenter that hands them on. */
    public abstract void handleEvent(int event, Map<String, Object> extInfo);

    @Override
    public void onFrameState(FrameStateData frameStateData) {
        view.onFrameStateUpdate(frameStateData);
    }

    @Override
    public void onAlgorithmFinished(List<ToygerFaceInfo> infos, Map<String, Object> extInfo) {
        innerHandleFinished(infos, extInfo);
    }

    /** Collects what the session adds, builds the blob of the finished check and hands it on. */
    public abstract boolean innerHandleFinished(List<ToygerFaceInfo> infos, Map<String, Object> extInfo);

    /** Adds what the presenter knows of the session to the ext info. */
    public void generateExtInfoData(Map<String, Object> extInfo) {
        extInfo.put("appTag", mAppTag);
        // Gives "0x0" before the first preview frame, and for example "640x480" after one.
        extInfo.put("previewSize", mCameraPreviewWidth + "x" + mCameraPreviewHeight);
        // The retries made so far: 0 on the first attempt.
        extInfo.put("retries", mRetries);
    }

    public void addDeviceInfoToBlobElems() {
        Map<String, String> device = new HashMap<>();
        device.put("brand", Build.BRAND);
        device.put("model", Build.MODEL);
        device.put("osVersion", Build.VERSION.RELEASE);
        device.put("sdk", String.valueOf(Build.VERSION.SDK_INT));
        // Stored as a "face" element of sub-type "deviceInfo", holding the JSON of brand, model,
        // OS release and SDK level.
        otherBlobElem.add(ToygerBlobManager.element("deviceInfo", JSON.toJSONString(device).getBytes(StandardCharsets.UTF_8)));
    }

    /** Adds the device motion recorded since the start as the "riskInfo" element. */
    public void addRiskInfoToBlobElems() {
        SensorDataCache motion = new SensorDataCache();
        if (mSensors != null) {
            // Collection stops before the read, so the element holds the motion up to this call;
            // retry starts collection again.
            mSensors.stopCacheCollector();
            motion.addSensorItem(mSensors.getListeners());
        }
        otherBlobElem.add(ToygerBlobManager.element("riskInfo",
                JSON.toJSONString(motion.toSensorDataMap()).getBytes(StandardCharsets.UTF_8)));
    }

    /** Uploads the sealed blob and turns the upload's answer into the caller's result. */
    public void onComplete(List<FaceBlobElement> elems, byte[] key, boolean isUTF8) {
        BioUploadService upload = BioServiceManager.getCurrentInstance().getBioService(BioUploadService.class);
        upload.clearUp();
        upload.addCallBack(new BioUploadCallBack() {
            @Override
            public boolean onResponse(BioUploadResult result) {
                // With retryLimit 1, the first network or server error retries, and a second one
                // reaches the view as its raw code.
                if ((result.productRetCode == BioUploadResult.NETWORK_ERROR || result.productRetCode == BioUploadResult.SERVER_ERROR)
                        && mRetries < mRemoteConfig.retryLimit) {
                    // mRetries is never reset, so the limit counts over the presenter's whole
                    // life.
                    mRetries++;
                    retry(result.productRetCode);
                } else {
                    // OK maps to RESULT_SUCCESS; any other code, network and server errors
                    // included once retries are spent, goes to the view unchanged with the
                    // upload's sub code and message.
                    view.onResult(result.productRetCode == BioUploadResult.OK ? RESULT_SUCCESS : result.productRetCode,
                            result.subCode, result.subMsg);
                }
                return true;
            }
        });
        // Only the first element's content is uploaded, so the sealed blob has to be first; an
        // empty list throws here.
        upload.upload(elems.get(0).content, key, isUTF8, mAppTag, mAppTag);
    }

    /** Starts the check again, after an upload the server could not take. */
    public void retry(int masterResultCode) {
        record("retry", Collections.singletonMap("code", String.valueOf(masterResultCode)));
        // The failed attempt's elements are dropped, so the next blob doesn't carry them twice.
        otherBlobElem.clear();
        // The service is reset and started again with the same actions and falcon flags, while the
        // camera keeps running.
        mToygerFaceService.reset();
        if (mSensors != null) {
            // Sensor caching restarts because addRiskInfoToBlobElems stopped it.
            mSensors.startCacheCollector();
        }
        mToygerFaceService.start(mLivenessActions, mRemoteConfig.falcon, this);
    }

    public void record(String dotType, Map<String, String> dotData) {
        BioServiceManager manager = BioServiceManager.getCurrentInstance();
        // Nothing is recorded when there is no service manager or no record service.
        ZimRecordService records = manager == null ? null : manager.getBioService(ZimRecordService.class);
        if (records != null) {
            HashMap<String, String> data = new HashMap<>(dotData);
            data.put("appTag", mAppTag);
            // The record's name is the dot type with a "UC-ZFACE-" prefix, e.g. "UC-ZFACE-retry";
            // appTag goes into a copy, so the caller's map, which may be immutable like retry's
            // singletonMap, is left unchanged.
            records.write(new MetaRecord("UC-ZFACE-" + dotType, "event", "20000189", dotType, 1), data);
        }
    }

    public void recordHoneyNDKDegrade(String code, String message, String acType) {
        Map<String, String> data = new HashMap<>();
        data.put("code", code);
        data.put("message", message);
        data.put("acType", acType);
        record("ndkDegrade", data);
    }

    @Override
    public void stopProcess() {
        // Only pauses the session: the preview stops but the camera stays open, whereas release
        // frees the camera.
        mToygerFaceService.reset();
        if (mSensors != null) {
            mSensors.stopCacheCollector();
        }
        ICameraInterface camera = mCameraInterface;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void release() {
        releaseCamera();
        if (mSensors != null) {
            mSensors.destroyCacheCollector();
        }
        if (mNdkCameraThread != null) {
            // quitSafely lets the messages that are already due run before the NDK thread ends.
            mNdkCameraThread.quitSafely();
        }
    }
}
