/*
 * Groups the ids by resource kind in nested classes named like those of R, so ZR.string.x and
 * ZR.id.x read exactly like their R counterparts.
 */
package com.drabelio.nfc.sdk;

import com.drabelio.builder.R;

/**
 * Mirrors resource IDs from com.drabelio.builder.R so code in this package refers to ZR instead of
 * the builder's R class directly.
 */
public final class ZR {
    public static final class xml {
        public static int nfc_tech_filter = R.xml.nfc_tech_filter;
    }

    /**
     * These fields are static but not final, so each copies its R value when ZR is first
     * initialised. NfcViewLoader.NfcHintText reads the start, reading, success and fail pairs next
     * to key strings spelled like these field names, so renaming one side means renaming the
     * other.
     */
    public static final class string {
        public static int znfc_start_read_sub_title = R.string.znfc_start_read_sub_title;
        public static int znfc_start_read_title = R.string.znfc_start_read_title;
        public static int znfc_reading_title = R.string.znfc_reading_title;
        public static int znfc_reading_sub_title = R.string.znfc_reading_sub_title;
        public static int znfc_readed_success_title = R.string.znfc_readed_success_title;
        public static int znfc_readed_success_sub_title = R.string.znfc_readed_success_sub_title;
        public static int znfc_readed_fail_title = R.string.znfc_readed_fail_title;
        public static int znfc_readed_fail_sub_title = R.string.znfc_readed_fail_sub_title;
        public static int znfc_device_not_support = R.string.znfc_device_not_support;
        public static int znfc_permission_not_support = R.string.znfc_permission_not_support;
    }

    public static final class layout {
        public static int activity_nfc_hint_view = R.layout.activity_nfc_hint_view;
    }

    /**
     * Each line names its R field directly, so renaming a view id or drawable in the resources
     * must be matched here or the project will not compile.
     */
    public static final class id {
        public static int nfc_hint = R.id.nfc_hint;
        public static int dialog_content = R.id.dialog_content;
        public static int dialog_content_title = R.id.dialog_content_title;
        public static int progress_bar_h = R.id.progress_bar_h;
        public static int znfc_divider = R.id.znfc_divider;
        public static int nfc_icon = R.id.nfc_icon;
        public static int cancel = R.id.cancel;
    }

    public static final class drawable {
        public static int znfc_prepare = R.drawable.znfc_prepare;
        public static int znfc_reading = R.drawable.znfc_reading;
        public static int znfc_success = R.drawable.znfc_success;
        public static int znfc_fail = R.drawable.znfc_fail;
        public static int znfc_progress_bar_bg = R.drawable.znfc_progress_bar_bg;
        public static int znfc_close = R.drawable.znfc_close;
    }
}
