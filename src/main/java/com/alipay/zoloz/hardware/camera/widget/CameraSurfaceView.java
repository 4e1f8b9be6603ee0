package com.alipay.zoloz.hardware.camera.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The camera preview surface of the face screen.
 */
public class CameraSurfaceView extends SurfaceView implements AbsSurfaceView {
    /**
     * The two-argument constructor lets the view be inflated from a layout.
     */
    public CameraSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Releases what the view holds for a camera; a plain surface view holds nothing beyond its
     * surface, which the system releases with the view.
     */
    public static void release() {
    }
}
