package com.drabelio.example;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.encode.HexEncode;
import com.alipay.zoloz.hardware.camera2.DegradeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example host: does the host app's part under Robolectric. Not a test; each method is one
 * start, chosen with {@code mvn -Pexample test -Dstart=<method>}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private static void print(String label, Object value) {
        System.out.println("[example] " + label + ": " + value);
    }

    /** A HexEncode round trip and the NDK camera degrade flag. */
    @Test
    public void basics() {
        byte[] data = "drabelio".getBytes();
        String hex = new String(HexEncode.encode(data));
        print("hex", hex);
        print("decoded", new String(HexEncode.decode(hex)));
        Context ctx = RuntimeEnvironment.getApplication();
        print("ndk camera allowed", DegradeUtil.get(ctx));
        DegradeUtil.addErrorCnt(ctx);
        DegradeUtil.put(ctx);
        print("errors", DegradeUtil.getErrorCnt(ctx));
        print("ndk camera allowed after degrade", DegradeUtil.get(ctx));
    }
}
