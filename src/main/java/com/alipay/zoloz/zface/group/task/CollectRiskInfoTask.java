package com.alipay.zoloz.zface.group.task;

import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;

import java.util.HashMap;

/**
 * Adds the device's motion during the session (the sensor data the presenter collected) as the
 * "riskInfo" blob element.
 */
public class CollectRiskInfoTask implements CollectBlobInfoTask {
    @Override
    public void collect(ZFaceGroupPresenter faceGroupPresenter) {
        try {
            faceGroupPresenter.addRiskInfoToBlobElems();
        } finally {
            faceGroupPresenter.countDownLatch.countDown();
        }
        faceGroupPresenter.record("collectRiskInfoEnd", new HashMap<String, String>());
    }
}
