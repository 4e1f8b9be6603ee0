package com.drabelio.android.phone.zdoc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

/**
 * The message panel of the scan screen: its content is the subclass's layout, inflated by init.
 */
public abstract class ScanMessageViewLite extends LinearLayout {
    public ScanMessageViewLite(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // init runs inside the constructor, before subclass fields are set, so getLayoutId must
        // not depend on them.
        init(context, attrs);
    }

    protected abstract int getLayoutId();

    protected void init(Context context, AttributeSet attrs) {
        LayoutInflater.from(context).inflate(getLayoutId(), this, true);
    }
}
