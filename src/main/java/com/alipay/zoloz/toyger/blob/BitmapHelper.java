package com.alipay.zoloz.toyger.blob;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Bitmap helpers of the face blob.
 */
public class BitmapHelper {
    /** The bitmap mirrored left to right (direction 0) or top to bottom (any other direction). */
    public static Bitmap reverseBitmap(Bitmap bitmap, int direction) {
        Matrix matrix = new Matrix();
        if (direction == 0) {
            matrix.postScale(-1, 1);
        } else {
            matrix.postScale(1, -1);
        }
        // A new, filtered, mirrored bitmap is returned; the source is left unchanged.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
