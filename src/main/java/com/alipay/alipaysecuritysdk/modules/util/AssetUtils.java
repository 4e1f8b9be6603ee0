package com.alipay.alipaysecuritysdk.modules.util;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.tool.DownloadTool;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an asset of the app; null when it is missing.
 */
public class AssetUtils {
    /**
     * Any IOException, while opening or while reading, gives null. The stream is closed either
     * way.
     */
    public static byte[] readAsset(Context context, String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return DownloadTool.getBytesByInputStream(in);
        } catch (IOException e) {
            return null;
        }
    }
}
