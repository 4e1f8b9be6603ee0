/*
 * Adds device information to the presenter's blob elements on the calling thread, releases
 * countDownLatch, then records the end event, so the latch is already released when collect
 * returns.
 */
package com.alipay.zoloz.zface.group.task;

import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;

import java.util.HashMap;

public class CollectDeviceInfoTask implements CollectBlobInfoTask {
    private ZFaceGroupPresenter mFaceGroupPresenter;

    @Override
    public void collect(ZFaceGroupPresenter faceGroupPresenter) {
        mFaceGroupPresenter = faceGroupPresenter;
        faceGroupPresenter.addDeviceInfoToBlobElems();
        faceGroupPresenter.countDownLatch.countDown();
        recordDeviceInfoCollectEnd("collectDeviceInfoSuccess");
    }

    private void recordDeviceInfoCollectEnd(String msg) {
        HashMap<String, String> timerMap = new HashMap<>();
        timerMap.put("msg", msg);
        mFaceGroupPresenter.record("collectDeviceInfoEnd", timerMap);
    }
}
