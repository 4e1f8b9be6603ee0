/*
 * Reads the falcon flags from a result's ext info, and parses the frame sweep's group strings into
 * CameraType lists that generateGroupCameraType can name again in lowercase.
 */
package com.alipay.zoloz.hardware.camera.impl.util;

import com.alipay.zoloz.hardware.camera.impl.CameraType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The extra collections that the liveness result asks for, and the camera setting groups of the
 * frame sweep ("EXPOSURE_LOW+WB_DAYLIGHT" is one group; blank groups are skipped).
 */
public class FalconUtil {
    public static final String NEED_CAMERA_FRAME = "needCollectCameraFrame";
    public static final String NEED_SCREEN = "needCollectScreen";

    public static boolean needCollectCameraFrame(Map<String, Object> extInfo) {
        return flag(extInfo, NEED_CAMERA_FRAME);
    }

    public static boolean needCollectScreen(Map<String, Object> extInfo) {
        return flag(extInfo, NEED_SCREEN);
    }

    private static boolean flag(Map<String, Object> extInfo, String key) {
        Object value = extInfo == null ? null : extInfo.get(key);
        // Only Boolean TRUE, the string "true" or the string "1" count; a null map or a missing
        // key gives false.
        return Boolean.TRUE.equals(value) || "true".equals(value) || "1".equals(value);
    }

    public static List<List<CameraType>> parsePairCameraParameters(List<String> groups) {
        List<List<CameraType>> parsed = new ArrayList<>();
        for (String group : groups) {
            // Blank groups are skipped, so ["", "WB_AUTO"] yields one group.
            if (group.trim().isEmpty()) {
                continue;
            }
            List<CameraType> types = new ArrayList<>();
            for (String name : group.split("\\+")) {
                // Each name is trimmed; a name that is no CameraType makes valueOf throw, which
                // fails the whole parse.
                types.add(CameraType.valueOf(name.trim()));
            }
            parsed.add(types);
        }
        return parsed;
    }

    /** "exposure_low_wb_daylight" for the group EXPOSURE_LOW+WB_DAYLIGHT. */
    public static String generateGroupCameraType(List<CameraType> group) {
        StringBuilder name = new StringBuilder();
        for (CameraType type : group) {
            // The underscore goes in only after the first name; Locale.ROOT keeps the lowercasing
            // independent of the device language.
            name.append(name.length() == 0 ? "" : "_").append(type.name().toLowerCase(Locale.ROOT));
        }
        return name.toString();
    }
}
