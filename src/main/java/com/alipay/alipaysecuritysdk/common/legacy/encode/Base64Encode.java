package com.alipay.alipaysecuritysdk.common.legacy.encode;

import android.util.Base64;

/**
 * Base64 decoding, the sibling of HexEncode. Line breaks in the input are ignored; "" gives an
 * empty array.
 */
public class Base64Encode {
    public static byte[] decode(String data) {
        // Malformed input throws IllegalArgumentException.
        return Base64.decode(data, Base64.DEFAULT);
    }
}
