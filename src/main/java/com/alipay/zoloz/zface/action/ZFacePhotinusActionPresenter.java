/*
 * Runs the colour-flash liveness step inside a group face session, and the parent group presenter
 * sends it events and camera frames only while that step is the current action. Event code -15
 * records the start and queues and shows the colour from "result". Code -11 records the end,
 * resets state and clears the page colour, and code -16 resets state only. On frames it forwards
 * every third one to the parent's shared processing. While a colour is queued, each frame reads
 * out the camera's colour buffer and removes one colour from the queue.
 */
package com.alipay.zoloz.zface.action;

import android.text.TextUtils;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.toyger.algorithm.TGFrame;
import com.alipay.zoloz.zface.group.ZFaceActionPresenter;
import com.alipay.zoloz.zface.group.ZGroupPresenterDelegate;
import com.alipay.zoloz.zface.presenter.ZFaceCallback;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ZFacePhotinusActionPresenter implements ZFaceActionPresenter {
    private static final String TAG = "ZFaceGroupPresenter";

    private ZFaceCallback mView;
    private ZGroupPresenterDelegate mParentPresenter;
    /**
     * Frame counter used for one-in-three sampling; it is zeroed on the end and no-face events.
     */
    long mPhotinusTickCount = 0;
    /**
     * Reported as "frames" in the end record, then zeroed on the end and no-face events.
     */
    int mPhotinusAddCount = 0;
    /**
     * Colours shown on the page that frames have not yet consumed; each frame seen while it is
     * non-empty removes one.
     */
    private LinkedBlockingQueue<String> mColorQueue = new LinkedBlockingQueue<>();

    public ZFacePhotinusActionPresenter(ZFaceCallback zFaceCallback, ZGroupPresenterDelegate parentPresenter) {
        mView = zFaceCallback;
        mParentPresenter = parentPresenter;
    }

    @Override
    public void handleEvent(int event, Map<String, Object> extInfo) {
        // Codes other than -15, -11 and -16 are ignored.
        switch (event) {
            case -15:
                onPhotinusStart(event, extInfo);
                break;
            case -11:
                onActionEnd(event, extInfo);
                break;
            case -16:
                onNoFaceDetected(event, extInfo);
                break;
        }
    }

    public void onPhotinusStart(int event, Map<String, Object> extInfo) {
        // extInfo must be non-null here, and "result" must hold a String or the cast throws.
        String color = (String) extInfo.get("result");
        // A failure while recording is swallowed so the colour change below still happens.
        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("photinusColor", color);
            mParentPresenter.record("photinusDetectStart", data);
        } catch (Throwable e) {
            // do nothing
        }
        // A null or empty colour is still recorded but is neither queued nor shown.
        if (!TextUtils.isEmpty(color)) {
            // 弹框颜色变更
            mColorQueue.offer(color);
            mView.changePageColor(color);
            BioLog.d(TAG, "onPhotinusStart, " + " mPhotinusColorToUpdate: " + color);
        }
    }

    @Override
    public void processImage(CameraData cameraData, TGFrame tgFrame) {
        // 3帧取一帧
        if (mPhotinusTickCount % 3 == 0) {
            mParentPresenter.commonProcessImage(cameraData, tgFrame);
        }
        mPhotinusTickCount++;
        if (!mColorQueue.isEmpty()) {
            ByteBuffer colorData = cameraData.getColorData();
            byte[] byteArray = null;
            try {
                // array() throws if the buffer has no accessible backing array; byteArray then
                // stays null.
                byte[] array = colorData.array();
                byteArray = new byte[array.length];
                System.arraycopy(array, 0, byteArray, 0, array.length);
            } catch (Throwable e) {
                BioLog.e(TAG, e.getMessage());
            } finally {
                // When the copy failed, the buffer's remaining bytes are read out instead, which
                // moves its position to the limit.
                if (null == byteArray) {
                    // dispose the previous buffer.
                    byte[] disposed = new byte[colorData.remaining()];
                    colorData.get(disposed);
                }
            }
            try {
                // The queue was just seen non-empty, so this normally returns at once; the
                // one-second wait matters only if another thread emptied it in between.
                mColorQueue.poll(1, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                BioLog.e(e);
            }
        }
    }

    public void onActionEnd(int event, Map<String, Object> extInfo) {
        BioLog.d(TAG, "onActionEnd: + mPhotinusAddCount: " + mPhotinusAddCount);
        try {
            HashMap<String, String> data = new HashMap<>();
            data.put("frames", String.valueOf(mPhotinusAddCount));
            mParentPresenter.record("photinusDetectEnd", data);
        } catch (Throwable e) {
            // do nothing
        }
        // Reset so the next start samples from tick 0 with an empty queue; null then restores the
        // page colour.
        mPhotinusAddCount = 0;
        mPhotinusTickCount = 0;
        mColorQueue.clear();
        mView.changePageColor(null);
    }

    public void onNoFaceDetected(int event, Map<String, Object> extInfo) {
        // Same reset as the end event, but with no record and the page colour left as it is.
        mPhotinusAddCount = 0;
        mPhotinusTickCount = 0;
        mColorQueue.clear();
    }
}
