/*
 * Extends the base face presenter for the multi-action flow. When the algorithm finishes, it
 * starts each parallel collect task and then, on an IO thread, waits on a latch sized to the task
 * count. It then runs the NDK camera collection, waits on a second latch, builds the falcon blob
 * and completes. Camera frames go to the video task when one exists, and then to the current
 * action presenter if one is set, otherwise to base processing. Retry renews both latches and
 * resets the tasks and camera parameters. Extra frame blobs gather in otherBlobElem and are packed
 * into the final blob.
 */
package com.alipay.zoloz.zface.group;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.hardware.camera.widget.AbsSurfaceView;
import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.toyger.face.ToygerFaceInfo;
import com.alipay.zoloz.zface.group.task.CollectBlobInfoTask;
import com.alipay.zoloz.zface.group.task.CollectCameraFrameTask;
import com.alipay.zoloz.zface.group.task.CollectDeviceInfoTask;
import com.alipay.zoloz.zface.group.task.CollectNdkCameraFrameTask;
import com.alipay.zoloz.zface.group.task.CollectRiskInfoTask;
import com.alipay.zoloz.zface.group.task.CollectScreenFrameTask;
import com.alipay.zoloz.zface.group.task.CollectVideoTask;
import com.alipay.zoloz.zface.presenter.ZFaceCallback;
import com.alipay.zoloz.zface.presenter.ZFacePresenter;
import com.alipay.zoloz.zface.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class ZFaceGroupPresenter extends ZFacePresenter implements ZGroupPresenterDelegate {

    private static final String TAG = "ZFaceGroupPresenter";
    /**
     * Set by the activity; null means no action presenter, and frames then take the base
     * processing path.
     */
    private ZFaceActionPresenter mCurrentPresenter;

    /**
     * Kept from the last innerHandleFinished call.
     */
    public List<ToygerFaceInfo> mToygerFaceInfos;
    public Map<String, Object> mExtInfo;
    private CollectVideoTask collectVideoTask;
    /**
     * Built once in the constructor; its size fixes the count for every parallel latch, including
     * the ones renewed on retry.
     */
    public List<CollectBlobInfoTask> collectTasks;
    /**
     * toCompleteBlob waits on this with no timeout, so it has to reach zero, one count per task in
     * collectTasks.
     */
    public CountDownLatch countDownLatch;
    private CollectNdkCameraFrameTask collectNdkCameraFrameTask;
    /**
     * Read after the parallel latch opens and copied into extInfo as "fullVideoResult".
     */
    public String videoStatus;
    /**
     * Counted down by code outside this class; renewed on retry.
     */
    public CountDownLatch ndkCameraCountDownLatch = new CountDownLatch(1);

    public ZFaceGroupPresenter(ZFaceCallback callback, String appTag, AbsSurfaceView glView) {
        super(callback, appTag, glView);
        intCollectTaskList();
    }

    private void intCollectTaskList() {
        collectTasks = new ArrayList<>();
        collectTasks.add(new CollectCameraFrameTask());
        collectTasks.add(new CollectScreenFrameTask());
        collectTasks.add(new CollectDeviceInfoTask());
        collectTasks.add(new CollectRiskInfoTask());

        // The video task exists only when remote config enables recording; it is kept in a field
        // as well, for frame feeding and reset.
        if (getRemoteConfig().getColl().enableRecordVideo) {
            collectVideoTask = new CollectVideoTask(this);
            collectTasks.add(collectVideoTask);
        }
        // For example, 4 tasks without video recording and 5 with it, so the latch starts at 4 or
        // 5.
        countDownLatch = new CountDownLatch(collectTasks.size());
    }

    @Override
    public boolean innerHandleFinished(final List<ToygerFaceInfo> infos, final Map<String, Object> extInfo) {
        BioLog.d(TAG, "innerHandleFinished.....");
        view.onFrameComplete(false);
        this.mExtInfo = extInfo;
        this.mToygerFaceInfos = infos;
        // Each task's collect is called on the calling thread in list order; completion is
        // signalled through the latch, not by these calls returning.
        for (CollectBlobInfoTask blobInfoTask : collectTasks) {
            blobInfoTask.collect(this);
        }
        toCompleteBlob(extInfo, infos);
        return false;
    }

    private void toCompleteBlob(final Map<String, Object> extInfo, final List<ToygerFaceInfo> infos) {
        Tools.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "await before collect end.");
                try {
                    // If interrupted, the wait is logged and the flow continues, possibly before
                    // every task has counted down.
                    countDownLatch.await();
                } catch (InterruptedException e) {
                    BioLog.e(TAG, e.getMessage());
                }
                // FullVideo input
                if (null != extInfo) {
                    extInfo.put("fullVideoResult", videoStatus);
                }
                ZFaceGroupPresenter.this.recordCollectParallelEnd();
                // 串行采集
                collectNdkCameraFrameTask = new CollectNdkCameraFrameTask();
                collectNdkCameraFrameTask.collect(ZFaceGroupPresenter.this);
                try {
                    // This latch is counted down outside this class; the serial step ends only
                    // when that happens.
                    ndkCameraCountDownLatch.await();
                } catch (InterruptedException e) {
                    BioLog.e(TAG, e.getMessage());
                }
                ZFaceGroupPresenter.this.recordCollectSerialEnd();
                Log.d(TAG, "all collect task end");
                generateExtInfoData(extInfo);
                generateFaceBlobElements(infos);
            }
        });
    }

    @Override
    public void retry(int masterResultCode) {
        // Latches cannot be reset, so fresh ones with the same counts are created here; this must
        // happen before the next finish or the waits would pass at once.
        countDownLatch = new CountDownLatch(collectTasks.size());
        ndkCameraCountDownLatch = new CountDownLatch(1);
        if (null != collectNdkCameraFrameTask) {
            collectNdkCameraFrameTask.reset();
        }
        resetCameraParams(); // 恢复初始相机参数
        if (null != collectVideoTask) {
            collectVideoTask.reset();
        }
        // The base retry runs last, after the local tasks and camera are reset.
        super.retry(masterResultCode);
    }

    private void generateFaceBlobElements(List<ToygerFaceInfo> infos) {
        // Uses the service's extInfo, not the map given to innerHandleFinished; if it is null,
        // nothing is completed.
        Map<String, Object> extInfo = mToygerFaceService.getExtInfo();
        if (extInfo == null) {
            BioLog.w(TAG, "extInfo is null, may be error");
            return;
        }
        recordMotionEnd();
        List<FaceBlobElement> elems = new ArrayList<FaceBlobElement>();
        extInfo.put("invtp_type", "normal");
        // The list holds a single falcon blob, built together with the extra elements gathered in
        // otherBlobElem.
        elems.add(mToygerFaceService.getBlobManager().generateFalconBlob(infos, extInfo, otherBlobElem));
        byte[] key = mToygerFaceService.getBlobManager().getKey();
        BioLog.d(TAG, "handleFinished(): result=" + ",extIno=" + extInfo + ", key:" + key.length);

        super.onComplete(elems, key, mToygerFaceService.getBlobManager().isUTF8());
        // The NDK task's camera is released only after onComplete has run.
        if (null != collectNdkCameraFrameTask) {
            collectNdkCameraFrameTask.releaseCamera2();
        }
    }

    protected void recordMotionEnd() {
        Map<String, String> data = new HashMap<String, String>();
        record("motionEnd", data);
        BioLog.d(TAG, "handleVideoReady: " + JSONObject.toJSONString(data));
    }

    public void handleEvent(int event, Map<String, Object> extInfo) {
        if (null != mCurrentPresenter) {
            mCurrentPresenter.handleEvent(event, extInfo);
        }
    }

    @Override
    public void processImage(CameraData cameraData, TGFrame tgFrame) {
        // The video task sees every frame, whether or not an action presenter is set.
        if (collectVideoTask != null) {
            collectVideoTask.processImage(cameraData, tgFrame);
        }
        // 活体事件生命周期交由具体的活体Presenter处理
        if (null != mCurrentPresenter) {
            mCurrentPresenter.processImage(cameraData, tgFrame);
        } else {
            // 无活体action
            super.processImage(cameraData, tgFrame);
        }
    }

    @Override
    public void release() {
        super.release();
    }

    @Override
    public void commonProcessImage(CameraData cameraData, TGFrame tgFrame) {
        // Goes straight to base processing, skipping the routing in processImage; action
        // presenters call this so that their frames do not loop back to themselves.
        super.processImage(cameraData, tgFrame);
    }

    @Override
    public void record(String dotType, HashMap<String, String> dotData) {
        super.record(dotType, dotData);
    }

    public void setCurrentActionPresenter(ZFaceActionPresenter presenter) {
        this.mCurrentPresenter = presenter;
    }

    public void resetCameraParams() {
        if (mCameraInterface != null) {
            //恢复原始设置
            mCameraInterface.resetParams();
        }
    }

    protected TGFrame convert2TGFrame(byte[] data) {
        TGFrame tgFrame = new TGFrame();
        tgFrame.data = data;
        tgFrame.frameMode = 0;
        if (null != mCameraInterface) {
            // For example, a view rotation of 90 gives 270. Without a camera interface the
            // rotation keeps its default.
            tgFrame.rotation = 360 - mCameraInterface.getCameraViewRotation();
        }
        tgFrame.width = mCameraPreviewWidth;
        tgFrame.height = mCameraPreviewHeight;
        return tgFrame;
    }

    public void collectNdkCameraFrame(Map<String, Object> extInfo) {
        // The preview is deep-cloned first so the captured bytes are a snapshot of the current
        // frame.
        final byte[] image = mPreviewData.deepClone().rgbData.array();
        TGFrame tgFrame = convert2TGFrame(image);
        // The clone and conversion happen before this check, so with no service the work is done
        // and nothing is stored.
        if (null == mToygerFaceService) {
            return;
        }
        FaceBlobElement blobElement = mToygerFaceService.getBlobManager().generateFaceElem(tgFrame, "image_ndk_camera2");
        extInfo.put("image_ndk_camera2_timestamp", String.valueOf(System.currentTimeMillis()));
        otherBlobElem.add(blobElement);
    }

    @Override
    public void onDegradeToCamera1(String code, String message) {
        recordHoneyNDKDegrade(code, message, "hc1");
    }

    @Override
    public void stopProcess() {
        BioLog.d(TAG, "stopProcess");
        // Camera parameters are restored before the base class stops processing.
        resetCameraParams();
        super.stopProcess();
    }

    public void saveCameraFrame(String blobName, Map<String, Object> extInfo) {
        if (null == mToygerFaceService) {
            return;
        }
        final byte[] image = mPreviewData.deepClone().rgbData.array();
        TGFrame tgFrame = convert2TGFrame(image);
        FaceBlobElement blobElement = mToygerFaceService.getBlobManager().generateFaceElem(tgFrame, blobName);
        // For example, blobName "face" adds the key "face_timestamp" with the current time in
        // milliseconds.
        extInfo.put(blobName + "_timestamp", String.valueOf(System.currentTimeMillis()));
        otherBlobElem.add(blobElement);
    }

    private void recordCollectParallelEnd() {
        Map<String, String> data = new HashMap<String, String>();
        record("recordCollectParallelEnd", data);
    }

    private void recordCollectSerialEnd() {
        Map<String, String> data = new HashMap<String, String>();
        record("recordCollectSerialEnd", data);
    }

}
