/*
 * Records the camera preview into a video through PhotinusEmulator and adds the finished video to
 * the presenter's other blob elements with subtype "fullVideo". processImage creates and starts
 * the emulator on the first frame, then feeds it every videoFrameInterval-th frame; collect asks
 * it, on the IO thread, to finish. The emulator answers through the listener. A ready file adds
 * the element and releases countDownLatch, and a timeout sets videoStatus and releases the latch.
 * Discards and encoder errors are only recorded. reset drops the emulator, so the next frame
 * starts a new recording.
 */
package com.alipay.zoloz.zface.group.task;

import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alipay.drabelio.video.VideoWriter;
import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.video.Frame;
import com.alipay.zoloz.video.PhotinusCallbackListener;
import com.alipay.zoloz.video.PhotinusEmulator;
import com.alipay.zoloz.video.VideoConfig;
import com.alipay.zoloz.zface.beans.Coll;
import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;
import com.alipay.zoloz.zface.utils.Tools;

import java.util.HashMap;

public class CollectVideoTask implements CollectBlobInfoTask {

    /**
     * Counts every frame passed to addFrame, including frames not written, and is never reset
     * here.
     */
    private int cameraFrameCount = 0;
    private PhotinusEmulator mPhotinusEmulator = null;
    private ZFaceGroupPresenter faceGroupPresenter;
    /**
     * Starts from VideoConfig defaults; initVideoConfig overrides them from the remote config
     * before any emulator exists.
     */
    private VideoConfig mVideoConfig = new VideoConfig();
    private static final String TAG = "CollectVideoTask";


    private void initVideoConfig() {
        // Rounds down to a multiple of 64, so 720 becomes 704 (11 × 64); this is replaced if the
        // remote config gives both a width and a height.
        if (needResizeWidth())
            mVideoConfig.videoWidth = findNearestWidth(mVideoConfig.videoWidth);
        Coll coll = faceGroupPresenter.getRemoteConfig().getColl();
        if (coll.videoWidth > 0 && coll.videoHeight > 0) { //如果远端配置了宽高，设置成remote的
            mVideoConfig.videoWidth = coll.videoWidth;
            mVideoConfig.videoHeight = coll.videoHeight;
        }
        // Bitrate and frame interval always come from the remote config, with no fallback to the
        // defaults.
        mVideoConfig.videoBitrate = coll.videoBitrate;
        mVideoConfig.videoFrameInterval = coll.videoFrameInterval;
    }

    public CollectVideoTask(ZFaceGroupPresenter faceGroupPresenter) {
        // Must be assigned before initVideoConfig, which reads the remote config through this
        // presenter.
        this.faceGroupPresenter = faceGroupPresenter;
        initVideoConfig();
    }

    @Override
    public void collect(ZFaceGroupPresenter faceGroupPresenter) {
        // The presenter argument is ignored; the one given to the constructor is used.
        toCompleteVideo();
    }

    public void initEmulator(int width, int height, int rotation) {
        // The emulator is created only once; later calls do nothing until reset sets it back to
        // null.
        if (mPhotinusEmulator == null) {
            mPhotinusEmulator = new PhotinusEmulator();
            Log.d(TAG, "initEmulator: " + mPhotinusEmulator);
            Log.d(TAG, "initEmulator, mVideoConfig width: " + mVideoConfig.videoWidth + " height: " + mVideoConfig.videoHeight);
            // Rotation goes into the config before initialize, which receives that config.
            mVideoConfig.rotation = rotation;
            mPhotinusEmulator.initialize(faceGroupPresenter.context, width, height, mVideoConfig);
            mPhotinusEmulator.addCallbackListener(new PhotinusCallbackListener() {
                @Override
                public void onFilesReady(Uri uri, String type) {
                    Log.d(TAG, "onFilesReady: " + type);
                    if (type.equals(VideoWriter.READY)) {
                        faceGroupPresenter.videoStatus = "SUCCESS";
                        handleVideoReady();
                    } else if (type.equals(VideoWriter.DISCARD)) {
                        HashMap<String, String> recordMap = new HashMap<>();
                        recordMap.put("closeFile", "reinit");
                        faceGroupPresenter.record("recordVideoException", recordMap);
                    } else if (type.equals(VideoWriter.TIMEOUT)) {
                        faceGroupPresenter.videoStatus = "OTHER_REASON_VideoTimeout";
                        faceGroupPresenter.countDownLatch.countDown();
                    }
                }

                @Override
                public void onEncoderMsgReport(String message) {
                    HashMap<String, String> videoInfo = new HashMap<>();
                    videoInfo.put("message", message);
                    faceGroupPresenter.record("VideoInfo", videoInfo);
                }

                @Override
                public void onEncodeError(String code, String message) {
                    Log.d(TAG, "onEncodeError: ");
                    // Only the status changes and an event is recorded; the latch is not released
                    // here.
                    faceGroupPresenter.videoStatus = "OTHER_REASON_EncodeError";
                    HashMap<String, String> recordMap = new HashMap<>();
                    recordMap.put("message", message);
                    recordMap.put("code", code);
                    faceGroupPresenter.record("recordVideoException", recordMap);
                }

                @Override
                public void onLockCameraParameterRequest() {

                }

                @Override
                public void onRecordStart(HashMap<String, String> map) {
                    faceGroupPresenter.record("startRecordVideo", map);
                }

                @Override
                public void onRecordEnd(HashMap<String, String> map) {
                    faceGroupPresenter.record("endRecordVideo", map);
                }
            });
            mPhotinusEmulator.begin();

        }
    }

    private void handleVideoReady() {
        FaceBlobElement element = new FaceBlobElement();
        element.type = "face";
        element.content = mPhotinusEmulator.getVideoBytes();
        element.subType = "fullVideo";
        faceGroupPresenter.otherBlobElem.add(element);
        faceGroupPresenter.countDownLatch.countDown();
        recordCollectVideoEnd("handleVideoReady");
    }

    public void addFrame(byte[] cameraFrames) {
        cameraFrameCount += 1;
        // With an interval of 3, frames 3, 6, 9 and so on are written and the rest are only
        // counted; frames that arrive before the emulator exists are counted but dropped.
        if (mPhotinusEmulator != null && cameraFrameCount % mVideoConfig.videoFrameInterval == 0)
            mPhotinusEmulator.addFrame(new Frame(cameraFrames, "normal"));
    }

    private void toCompleteVideo() {
        Tools.runOnIOThread(new Runnable() {
            @Override
            public void run() {
                // With no emulator nothing is completed, and this task does not release the latch.
                if (mPhotinusEmulator != null) {
                    Log.d(TAG, "toCompleteVideo run: " + mPhotinusEmulator);
                    mPhotinusEmulator.setCurrentState(PhotinusEmulator.State.AWAITING_COMPLETION);
                    mPhotinusEmulator.complete();
                }

            }
        });
    }

    public void processImage(CameraData cameraData, TGFrame tgFrame) {
        // cameraData supplies only the preview size; the frame bytes come from the presenter's
        // mPreviewData.
        initEmulator(cameraData.getPreviewWidth(),
                cameraData.getPreviewHeight(), tgFrame.rotation);

        addFrame(faceGroupPresenter.mPreviewData.rgbData.array());

    }

    private int findNearestWidth(int videoWidth) {
        // Widths below 64 give 0.
        if (videoWidth < 64) {
            return 0;
        } else {
            return (videoWidth / 64) * 64;
        }
    }

    public void reset() {
        Log.d(TAG, "reset photinusEmulator ");
        if (mPhotinusEmulator != null) {
            // The emulator is reset before it is dropped, so the next processImage builds a fresh
            // one.
            mPhotinusEmulator.reset();
            mPhotinusEmulator = null;
        }
    }

    private boolean needResizeWidth() {
        String phoneName = Build.MODEL;
        return (phoneName.contains("Pixel"));
    }

    private void recordCollectVideoEnd(String msg) {
        HashMap<String, String> timerMap = new HashMap<>();
        timerMap.put("msg", msg);
        // The whole video config is serialized with fastjson, so the record shows the settings
        // used.
        timerMap.put("videoConfig", JSON.toJSONString(mVideoConfig));
        faceGroupPresenter.record("collectVideoTaskEnd", timerMap);
    }
}
