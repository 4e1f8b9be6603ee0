package com.alipay.alipaysecuritysdk.modules.y;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * String helpers of the security SDK. normalize, orEmpty and nullToEmpty are one rule (null gives
 * ""), as are equals and isEqual (null equals null).
 */
public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        // Unlike isEmpty, text of only whitespace counts as blank.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEqual(String a, String b) {
        return equals(a, b);
    }

    public static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public static String normalize(String s) {
        return orEmpty(s);
    }

    public static String nullToEmpty(String s) {
        return orEmpty(s);
    }

    /**
     * The number in s, or the default when s is null or not an integer.
     */
    public static int toInt(String s, int def) {
        try {
            // Surrounding whitespace is allowed, so " 42 " gives 42. A null s throws inside the
            // try and gives def, as does a number outside the int range.
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * URL-encodes s (UTF-8) so that it travels as one form value; null gives "".
     */
    public static String encode(String s) {
        try {
            return s == null ? "" : URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8, so in practice this branch does not run; if it did, s would
            // come back unencoded.
            return s;
        }
    }
}
