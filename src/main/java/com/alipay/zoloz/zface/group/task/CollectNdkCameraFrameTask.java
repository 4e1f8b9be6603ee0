/*
 * Switches the preview to the NDK camera and collects a frame from it when the remote config's ac
 * type is "hc1", and releases ndkCameraCountDownLatch once on every path. The support check and
 * the switch run on the IO thread, and the frame collection is posted to the main looper after
 * COLLECT_WAIT_DELAY_MS. mSwitched records whether the switch happened, so reset and
 * releaseCamera2 only undo a real switch.
 */
package com.alipay.zoloz.zface.group.task;

import android.util.Log;

import com.alipay.zoloz.hardware.camera2.NDKCameraUtil;
import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;
import com.alipay.zoloz.zface.utils.Tools;

import java.util.HashMap;
import java.util.Map;

public class CollectNdkCameraFrameTask implements CollectBlobInfoTask {
    private static final String TAG = "CollectNdkCameraFrameTa";
    public static final int COLLECT_WAIT_DELAY_MS = 1500;
    private ZFaceGroupPresenter mFaceGroupPresenter;
    /**
     * volatile so the write made on the IO thread is seen by whatever thread later calls reset or
     * releaseCamera2.
     */
    private volatile boolean mSwitched;

    @Override
    public void collect(ZFaceGroupPresenter faceGroupPresenter) {
        mFaceGroupPresenter = faceGroupPresenter;
        if ("hc1".equals(faceGroupPresenter.getRemoteConfig().getColl().getAcType())) {
            switch2NdkCamera(faceGroupPresenter.mExtInfo);
        } else {
            // Any other ac type releases the latch at once, so waiting code is not held up.
            faceGroupPresenter.ndkCameraCountDownLatch.countDown();
            recordNdkCameraCollectEnd("no need to collect");
        }
    }

    private void switch2NdkCamera(final Map<String, Object> extInfo) {
        Log.d(TAG, "before switch2NdkCamera ");
        Tools.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                if (NDKCameraUtil.isSupportNdk(mFaceGroupPresenter.context).isSupport) {
                    // Marked before the view changes, so reset and releaseCamera2 act from this
                    // point on.
                    mSwitched = true;
                    mFaceGroupPresenter.view.releaseCameraView();
                    mFaceGroupPresenter.view.switchToCamera1(false);
                    //wait for camera2 start previewing
                    Tools.runMainLooper(new Runnable() {
                        @Override
                        public void run() {
                            mFaceGroupPresenter.collectNdkCameraFrame(extInfo);
                            // The latch is released only after the frame is collected, at least
                            // 1500 ms after the switch.
                            mFaceGroupPresenter.ndkCameraCountDownLatch.countDown();
                            recordNdkCameraCollectEnd("collectSuccess");
                        }
                    }, COLLECT_WAIT_DELAY_MS);
                } else {
                    // On unsupported devices there is no switch, so mSwitched stays false and
                    // reset does nothing.
                    mFaceGroupPresenter.ndkCameraCountDownLatch.countDown();
                    recordNdkCameraCollectEnd("isSupportNdk is false");
                }
            }
        });
    }

    private void recordNdkCameraCollectEnd(String msg) {
        HashMap<String, String> timerMap = new HashMap<>();
        timerMap.put("msg", msg);
        mFaceGroupPresenter.record("collectNdkCameraTaskEnd", timerMap);
    }

    /**
     * Only a session that actually switched cameras switches back.
     */
    public void reset() {
        if (needToReset()) {
            mFaceGroupPresenter.view.switchToCamera1(true);
        }
    }
    /**
     * Releases the camera view only when collect switched to the NDK camera; otherwise the current
     * view is left alone.
     */
    public void releaseCamera2() {
        if (needToReset()) {
            mFaceGroupPresenter.view.releaseCameraView();
        }
    }

    /**
     * Whether collect switched to the NDK camera, even if that camera has degraded since.
     */
    private boolean needToReset() {
        return mSwitched;
    }
}
