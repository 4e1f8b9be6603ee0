/*
 * Shrinks the camera preview while its action runs and restores full size when the action ends;
 * its own widget is an empty tagged view.
 */
package com.alipay.zoloz.zface.ui;

import android.content.Context;
import android.view.View;

/**
 * The preview scaling action: the camera preview shrinks while the action runs.
 */
public class SurfaceScaleActionView extends LivenessActionView {
    /**
     * Applied to both axes, so the preview is drawn at 60 % of its size.
     */
    public static final float SCALE = 0.6f;

    @Override
    protected View createView(Context context) {
        View marker = new View(context);
        marker.setTag("zface_action_scale");
        return marker;
    }

    @Override
    protected void onActionStart() {
        mActivity.mSurfaceView.setScaleX(SCALE);
        mActivity.mSurfaceView.setScaleY(SCALE);
    }

    @Override
    protected void onActionEnd() {
        mActivity.mSurfaceView.setScaleX(1f);
        mActivity.mSurfaceView.setScaleY(1f);
    }
}
