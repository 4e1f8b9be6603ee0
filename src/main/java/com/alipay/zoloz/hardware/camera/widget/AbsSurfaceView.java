package com.alipay.zoloz.hardware.camera.widget;

import android.view.SurfaceHolder;

/**
 * A view the camera preview is drawn to.
 */
public interface AbsSurfaceView {
    /**
     * The holder the camera starts its preview on.
     */
    SurfaceHolder getHolder();
}
