/*
 * A scan message view that inflates the auto-classification layout and forwards passport results
 * to its example image view. init finds that view after the base init, and the other two methods
 * delegate to it.
 */
package com.drabelio.android.phone.zdoc.ui.autoclassification;

import android.content.Context;
import android.util.AttributeSet;

import com.drabelio.android.phone.zdoc.fancy.ZR;
import com.drabelio.android.phone.zdoc.ui.ScanMessageViewLite;

public class AutoClassifyScanMessageViewLite extends ScanMessageViewLite {
    private AutoClassifyExampleImgView mAutoClassifyExampleImgView;
    public AutoClassifyScanMessageViewLite(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutId() {
        return ZR.layout.layout_scan_message_auto_classify;
    }

    @Override
    protected void init(Context context, AttributeSet attrs) {
        super.init(context, attrs);
        // The view with id horizontal_scroll_view must be an AutoClassifyExampleImgView, or this
        // cast throws ClassCastException.
        mAutoClassifyExampleImgView = (AutoClassifyExampleImgView)findViewById(ZR.id.horizontal_scroll_view);
    }

    public void onAutoClassifyResultPassport(Boolean isPassport) {
        mAutoClassifyExampleImgView.switch2Passport(isPassport);
    }

    public boolean isShowPassportExample() {
        return mAutoClassifyExampleImgView.isShowPassportExample();
    }
}
