/*
 * Exposes the document-scan resource ids of com.drabelio.builder.R through nested classes grouped
 * by resource type, so the scan views refer to them through this one class.
 */
package com.drabelio.android.phone.zdoc.fancy;

import com.drabelio.builder.R;

/**
 * Mirrors the document-scan views' resource ids from com.drabelio.builder.R.
 */
public final class ZR {
    /**
     * Each value is copied from R when its nested class is first loaded; the fields are not final,
     * so they can be reassigned at run time.
     */
    public static final class layout {
        public static int layout_zdoc_guide_flip_images = R.layout.layout_zdoc_guide_flip_images;
        public static int layout_scan_message_auto_classify = R.layout.layout_scan_message_auto_classify;
    }

    public static final class id {
        public static int guideFront = R.id.guideFront;
        public static int guideBack = R.id.guideBack;
        public static int linear_layout = R.id.linear_layout;
        public static int horizontal_scroll_view = R.id.horizontal_scroll_view;
    }

    public static final class animator {
        public static int zodc_guide_front_anim_out = R.animator.zodc_guide_front_anim_out;
        public static int zodc_guide_back_anim_in = R.animator.zodc_guide_back_anim_in;
    }

    public static final class color {
        public static int z_white_50 = R.color.z_white_50;
    }
}
