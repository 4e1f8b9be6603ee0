/*
 * Looks up boolean and string resources at call time, with no Context passed in. The current
 * application is found by reflection on android.app.ActivityThread. Each accessor repeats that
 * lookup and reads one id from the builder's R class.
 */
package drabelio.ap.com.toolkit;

import android.content.Context;
import android.content.res.Resources;

import com.drabelio.builder.R;

/**
 * Resource values read when asked, from the resources of the running application.
 */
public final class R2 {
    private static Resources resources() {
        try {
            // currentApplication is static, hence invoke(null). ActivityThread is outside the
            // public SDK, so it is reached only by reflection. A null application would fail at
            // getResources with a NullPointerException, not with the exception below.
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return ((Context) app).getResources();
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an unchecked exception, so every accessor throws rather
            // than returning a default value.
            throw new IllegalStateException("no running application", e);
        }
    }

    public static final class bool {
        public static boolean zdoc_scan_guide_anim() {
            return resources().getBoolean(R.bool.zdoc_scan_guide_anim);
        }

        public static boolean zdoc_scan_flip_anim() {
            return resources().getBoolean(R.bool.zdoc_scan_flip_anim);
        }
    }

    public static final class string {
        public static String system_error_title() {
            return resources().getString(R.string.system_error_title);
        }

        public static String system_error_msg() {
            return resources().getString(R.string.system_error_msg);
        }

        public static String system_error_got_it() {
            return resources().getString(R.string.system_error_got_it);
        }

        public static String network_error_title() {
            return resources().getString(R.string.network_error_title);
        }

        public static String network_error_msg() {
            return resources().getString(R.string.network_error_msg);
        }

        public static String network_error_retry() {
            return resources().getString(R.string.network_error_retry);
        }

        public static String network_error_exit() {
            return resources().getString(R.string.network_error_exit);
        }
    }
}
