package com.alipay.zoloz.zface.ui;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.alipay.zoloz.zface.beans.FrameStateData;

import java.util.Map;

/**
 * The view of a liveness action in the screen's action container: shown when its action starts
 * (event -14), hidden when it ends (-11). Its widget is made once, however often it is set up.
 */
public abstract class LivenessActionView {
    protected ZFaceActivity mActivity;
    protected View mView;

    public void onInitView(ZFaceActivity activity) {
        // Repeat set-ups return here, so the container gets one widget and mActivity keeps the
        // first activity passed in.
        if (mView != null) {
            return;
        }
        mActivity = activity;
        mView = createView(activity);
        // Hidden until event -14, so a newly added view never shows before its action starts.
        mView.setVisibility(View.GONE);
        activity.mActionContainer.addView(mView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    protected abstract View createView(Context context);

    public void onFrameStateUpdate(FrameStateData frameStateData) {
    }

    public void onEvent(final int event, Map<String, Object> extInfo) {
        // View changes are posted to the UI thread, so events may come from any thread. Events
        // other than -14 and -11 are ignored.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (event == -14) {
                    // The start hook runs before the view is shown and the end hook after it is
                    // hidden, so subclasses change content only while it is hidden.
                    onActionStart();
                    mView.setVisibility(View.VISIBLE);
                } else if (event == -11) {
                    mView.setVisibility(View.GONE);
                    onActionEnd();
                }
            }
        });
    }

    protected void onActionStart() {
    }

    protected void onActionEnd() {
    }

    /** Flashes the view in a colour ("#AARRGGBB"); null restores it. */
    public void changeColor(String color) {
    }
}
