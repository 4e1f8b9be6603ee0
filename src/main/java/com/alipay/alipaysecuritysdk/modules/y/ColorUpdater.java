package com.alipay.alipaysecuritysdk.modules.y;

/**
 * Takes the colour code and label that the server sends, into the "color" settings group. Gives
 * 0 when taken, -1 for an empty value.
 */
public class ColorUpdater {
    public static int updateCode(String code) {
        return update("code", code);
    }

    public static int updateLabel(String label) {
        return update("label", label);
    }

    private static int update(String key, String value) {
        // Null or empty leaves the stored value as it was.
        if (StringUtils.isEmpty(value)) {
            return -1;
        }
        ConfigStore.put("color", key, value);
        return 0;
    }
}
