/*
 * Collects camera frames under a series of camera parameter sets, one frame per set, and releases
 * the presenter's countDownLatch once: when collection finishes, when it is not requested, or when
 * it fails to start. collect parses the remote config's comma-separated type list into parameter
 * sets, applies the first set, then runs setCameraParam on a single-thread scheduler at a fixed
 * delay. Each run saves a frame under the set applied before it, records it, advances currentIndex
 * and applies the next set. The run after the last set stops the scheduler and restores the camera
 * parameters.
 */
package com.alipay.zoloz.zface.group.task;

import android.util.Log;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.impl.CameraType;
import com.alipay.zoloz.hardware.camera.impl.util.FalconUtil;
import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CollectCameraFrameTask implements CollectBlobInfoTask {
    private static final String TAG = "CollectCameraFrameTask";
    /**
     * Index of the parameter set now applied; collect sets it to 0, and after that only the
     * scheduler thread advances it.
     */
    private int currentIndex;
    private ScheduledExecutorService scheduler;
    /**
     * Lower bound, in milliseconds, for the delay before the first run and between runs.
     */
    public static final int WAIT_TIME = 800;
    public List<List<CameraType>> cameraParamList;
    private ZFaceGroupPresenter mFaceGroupPresenter;
    private ScheduledFuture<?> future;
    protected int mFalconCollectTime;
    @Override
    public void collect(ZFaceGroupPresenter faceGroupPresenter) {
        // Each collect call gets its own single-thread scheduler, so runs never overlap and
        // currentIndex needs no locking.
        scheduler = Executors.newScheduledThreadPool(1);
        initFalconCollectTime(faceGroupPresenter);
        mFaceGroupPresenter = faceGroupPresenter;
        currentIndex = 0;
        if (FalconUtil.needCollectCameraFrame(faceGroupPresenter.mExtInfo)) {
            String collCameraType = faceGroupPresenter.getRemoteConfig().getColl().cameraParamsTypeAndroid;
            try {
                cameraParamList = FalconUtil.parsePairCameraParameters(Arrays.asList(collCameraType.split(",")));
                // An empty parsed list throws here, before anything is scheduled, so the catch
                // releases the latch once.
                setCameraParameter(cameraParamList.get(currentIndex));
                // The first run comes only after mFalconCollectTime ms. That gives the first
                // parameter set, applied just above, time to settle before a frame is saved.
                future = scheduler.scheduleWithFixedDelay(setCameraParam, mFalconCollectTime, mFalconCollectTime, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
                BioLog.e(e);
                HashMap<String, String> exceptionMap = new HashMap<>();
                exceptionMap.put("msg", e.getMessage());
                exceptionMap.put("collCameraType", collCameraType);
                faceGroupPresenter.record("collectCameraTaskError", exceptionMap);
                faceGroupPresenter.countDownLatch.countDown();
            }
        } else {
            faceGroupPresenter.countDownLatch.countDown();
        }
    }

    private void recordCollectCamera(int currentIndex, String type) {
        HashMap<String, String> exceptionMap = new HashMap<>();
        exceptionMap.put("index", String.valueOf(currentIndex));
        exceptionMap.put("subType", type);
        mFaceGroupPresenter.record("collectCameraTask", exceptionMap);
    }

    private void recordCollectCameraEnd() {
        HashMap<String, String> timerMap = new HashMap<>();
        mFaceGroupPresenter.record("collectCameraTaskEnd", timerMap);
    }

    Runnable setCameraParam = new Runnable() {
        @Override
        public void run() {
            // Example with three sets and 800 ms: set 0 is applied at 0 ms. Frames are saved at
            // 800, 1600 and 2400 ms, with sets 1 and 2 applied after the first two. The run at
            // 3200 ms finds currentIndex 3 and finishes.
            if (currentIndex >= cameraParamList.size()) {
                onFinishCollectCameraFrame();
                return;
            }

            List<CameraType> currentParams = cameraParamList.get(currentIndex);
            String pairParamSubType = FalconUtil.generateGroupCameraType(currentParams);
            Log.d(TAG, "Task executed at: " + System.currentTimeMillis() +
                    ", currentIndex: " + currentIndex +
                    ", subType: " + pairParamSubType);
            mFaceGroupPresenter.saveCameraFrame(pairParamSubType, mFaceGroupPresenter.mExtInfo);
            recordCollectCamera(currentIndex, pairParamSubType);
            currentIndex++;

            // No set is applied after the last frame; the next run only finishes.
            if (currentIndex < cameraParamList.size()) {
                Log.d(TAG, "setCameraParameter currentIndex: " + currentIndex);
                setCameraParameter(cameraParamList.get(currentIndex));
            }
        }
    };

    private void onFinishCollectCameraFrame() {
        // false lets the current run, which is the caller here, complete instead of interrupting
        // itself; shutdown then ends the scheduler thread.
        future.cancel(false);
        scheduler.shutdown();
        // The camera gets its normal parameters back before the latch lets waiting code proceed.
        mFaceGroupPresenter.resetCameraParams();
        mFaceGroupPresenter.countDownLatch.countDown();
        recordCollectCameraEnd();
        Log.d(TAG, "Scheduler stopped: " + System.currentTimeMillis());
    }

    private void initFalconCollectTime(ZFaceGroupPresenter faceGroupPresenter) {
        // The remote value is raised to at least WAIT_TIME, so 500 gives 800 and 1200 stays 1200;
        // without a remote coll config the default 800 is used.
        mFalconCollectTime = WAIT_TIME;
        if (faceGroupPresenter.getRemoteConfig() != null && faceGroupPresenter.getRemoteConfig().getColl() != null) {
            mFalconCollectTime = Math.max(faceGroupPresenter.getRemoteConfig().getColl().getFalconCollectTime(), WAIT_TIME);
        }
    }

    protected void setCameraParameter(List<CameraType> cameraType) {
        // Without a camera interface the set is skipped silently, yet frames are still saved on
        // schedule.
        if (mFaceGroupPresenter.mCameraInterface != null) {
            mFaceGroupPresenter.mCameraInterface.setCameraParams(cameraType);
        }
    }
}
