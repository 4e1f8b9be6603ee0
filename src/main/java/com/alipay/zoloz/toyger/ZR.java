/*
 * Copies the face screen's layout, view id and string resource ids from the app's R class into
 * static fields, so face code reads them through ZR.
 */
package com.alipay.zoloz.toyger;

import com.drabelio.builder.R;

/**
 * Mirrors the face screen's resource ids from com.drabelio.builder.R.
 */
public final class ZR {
    public static final class layout {
        /**
         * These fields are not final and take R's values when the class loads.
         */
        public static int activity_multiaction = R.layout.activity_multiaction;
    }

    public static final class id {
        public static int zface_surface = R.id.zface_surface;
        public static int zface_action_container = R.id.zface_action_container;
        public static int zface_prompt = R.id.zface_prompt;
    }

    public static final class string {
        public static int zface_no_face = R.string.zface_no_face;
        public static int zface_processing = R.string.zface_processing;
        public static int zface_turn_head = R.string.zface_turn_head;
        public static int zface_open_mouth = R.string.zface_open_mouth;
    }
}
