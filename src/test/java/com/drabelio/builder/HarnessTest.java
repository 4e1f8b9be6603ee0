/*
 * Checks three small library behaviours under Robolectric: hex encoding and decoding round trips,
 * a degrade flag and error counter kept per application context, and that an edge event call is
 * rejected with the unsupported-function code.
 */
package com.drabelio.builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alipay.alipaysecuritysdk.common.legacy.encode.HexEncode;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecException;
import com.alipay.alipaysecuritysdk.common.legacy.exception.APSecExceptionEnums;
import com.alipay.alipaysecuritysdk.face.legacy.APEdge;
import com.alipay.zoloz.hardware.camera2.DegradeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HarnessTest {

    @Test
    public void hexEncodeRoundTrip() {
        byte[] data = {0, 1, (byte) 0xab, (byte) 0xff, 0x7f};
        byte[] hex = HexEncode.encode(data);
        // encode yields lowercase ASCII bytes, two per input byte (0xab becomes "ab"), while toHex
        // yields uppercase text; decode is expected to accept either case.
        assertEquals("0001abff7f", new String(hex));
        assertArrayEquals(data, HexEncode.decode(new String(hex)));
        assertArrayEquals(data, HexEncode.decode(HexEncode.toHex(data)));
        assertEquals("0001ABFF7F", HexEncode.toHex(data));
    }

    @Test
    public void degradeFlagAndErrorCountKeptInPreferences() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A fresh application is expected to report the flag as true and a count of zero, so the
        // two addErrorCnt calls give 2, and put turns the flag false.
        assertTrue(DegradeUtil.get(ctx));
        DegradeUtil.addErrorCnt(ctx);
        DegradeUtil.addErrorCnt(ctx);
        assertEquals(2, DegradeUtil.getErrorCnt(ctx));
        DegradeUtil.put(ctx);
        assertFalse(DegradeUtil.get(ctx));
    }

    @Test
    public void edgeCallsAreUnsupported() {
        try {
            APEdge.postEvent(new HashMap<>());
            // Reached only if postEvent returns normally, which the test treats as a failure.
            fail();
        } catch (APSecException e) {
            assertEquals(APSecExceptionEnums.UNSUPPORTED_FUNCTION.getErrorCode(), e.getErrorCode());
        }
    }
}
