package com.alipay.zoloz.zface.group;

import com.alipay.zoloz.hardware.camera.CameraData;
import com.alipay.zoloz.toyger.algorithm.TGFrame;

import java.util.HashMap;

/**
 * What an action presenter may ask of the group presenter: a behaviour record, and the common
 * frame processing.
 */
public interface ZGroupPresenterDelegate {
    void record(String dotType, HashMap<String, String> dotData);

    /**
     * Lets an action presenter hand a frame back to the shared processing.
     */
    void commonProcessImage(CameraData cameraData, TGFrame tgFrame);
}
