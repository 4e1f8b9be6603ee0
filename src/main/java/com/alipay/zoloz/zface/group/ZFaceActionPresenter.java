package com.alipay.zoloz.zface.group;

import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.toyger.algorithm.TGFrame;

import java.util.Map;

/**
 * Takes over the events and frames of the liveness action that is current.
 */
public interface ZFaceActionPresenter {
    void handleEvent(int event, Map<String, Object> extInfo);

    /**
     * tgFrame carries a copy of the camera data's bytes, prepared for the algorithm.
     */
    void processImage(CameraData cameraData, TGFrame tgFrame);
}
