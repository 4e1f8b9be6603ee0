package com.alipay.zoloz.zface.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * The colour flashes of the photinus action: the whole view in the flash colour.
 */
public class PhotinusActionView extends LivenessActionView {
    @Override
    protected View createView(Context context) {
        View flash = new View(context);
        flash.setTag("zface_action_photinus");
        return flash;
    }

    @Override
    public void changeColor(String color) {
        // Null clears the flash to transparent. parseColor takes forms like "#AARRGGBB" and throws
        // IllegalArgumentException on a colour it can't read.
        mView.setBackgroundColor(color == null ? Color.TRANSPARENT : Color.parseColor(color));
    }
}
