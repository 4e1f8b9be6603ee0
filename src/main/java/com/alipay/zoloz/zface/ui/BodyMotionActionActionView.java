/*
 * Shows a top-centred text prompt for a body-motion liveness action, choosing the open-mouth or
 * turn-head text each time the action starts.
 */
package com.alipay.zoloz.zface.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.alipay.zoloz.toyger.ZR;
import com.alipay.zoloz.toyger.face.LivenessAction;

/**
 * The prompt of a body motion (turn the head, open the mouth).
 */
public class BodyMotionActionActionView extends LivenessActionView {
    @Override
    protected View createView(Context context) {
        TextView prompt = new TextView(context);
        prompt.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        prompt.setTag("zface_action_body");
        return prompt;
    }

    @Override
    protected void onActionStart() {
        // Any other action name, including null, gets the turn-head text, because equals is called
        // on the constant.
        boolean mouth = LivenessAction.ACTION_MOUSE_OPEN.equals(mActivity.getCurrentActionName());
        ((TextView) mView).setText(mouth ? ZR.string.zface_open_mouth : ZR.string.zface_turn_head);
    }
}
