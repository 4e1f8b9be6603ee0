package com.alipay.zoloz.zface.presenter;

import com.alipay.zoloz.zface.beans.FrameStateData;

import java.util.Map;

/**
 * The face screen as its presenter sees it.
 */
public interface ZFaceCallback {
    /** Flashes the page in a colour; null restores it. */
    void changePageColor(String color);

    void onFrameStateUpdate(FrameStateData frameStateData);

    /**
     * Gets every algorithm event before the presenter's own handleEvent.
     */
    void onEvent(int event, Map<String, Object> extInfo);

    String getCurrentActionName();

    void stopProcess();

    /** The liveness check is over; the collections and the upload follow. */
    void onFrameComplete(boolean success);

    void releaseCameraView();

    /** Shows the Camera1 preview (true) or the NDK camera2 preview (false). */
    void switchToCamera1(boolean useCamera1);

    /** The session is over: the result for the caller. */
    void onResult(int result, String subCode, String subMsg);
}
