package com.alipay.zoloz.zface.group.task;

import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;

/**
 * A collection of the face blob, run when the liveness check ends; it counts the presenter's
 * latch down once when done.
 */
public interface CollectBlobInfoTask {
    /**
     * Must count the latch down exactly once, even when collecting fails.
     */
    void collect(ZFaceGroupPresenter faceGroupPresenter);
}
