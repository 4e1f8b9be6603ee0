package com.drabelio.android.phone.zdoc.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The lightweight scan mask, usable from XML: what it draws is up to its subclass.
 */
public abstract class ScanLiteMaskView extends BaseMaskView {
    public ScanLiteMaskView(Context context, AttributeSet attrs) {
        // Layout inflation uses this two-argument form, which passes no default style attribute.
        this(context, attrs, 0);
    }

    public ScanLiteMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
