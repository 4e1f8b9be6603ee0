/*
 * Checks three document-scan views on a bare Activity under Robolectric. The lite auto-classify
 * mask is rendered to bitmaps, and pixels are read before and after switching frame styles. The
 * scan message view loads its example images from a local FileServer, whose recorded requests show
 * which image the toggle selected. ScanDocGuideLayout's animations run on the paused main looper
 * until the guide hides.
 */
package com.drabelio.android.phone.zdoc.ui.autoclassification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drabelio.android.phone.zdoc.fancy.ZR;
import com.drabelio.android.phone.zdoc.ui.ScanDocGuideLayout;
import com.drabelio.stub.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ZdocViewsTest {
    /**
     * Built to resumed once per test, since JUnit makes a new instance for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle(long ms) {
        // Advancing the paused main looper's clock runs posted work and animation frames that fall
        // due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The colour that the mask draws at a point. */
    private static int pixel(View mask, int x, int y) {
        // A fresh bitmap on each call, so every read reflects the mask's current style.
        Bitmap bitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
        mask.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void passportStyleAddsTheMrzBandAndDocumentStyleRemovesIt() {
        AutoClassifyMaskViewLite mask = new AutoClassifyMaskViewLite(activity, null);
        activity.setContentView(mask);
        idle(100);
        // The capture frame is 85 % of the width wide, centred at 40 % of the height; the band is
        // its bottom quarter.
        float frameHeight = mask.getWidth() * 0.85f * 0.63084114f;
        int x = mask.getWidth() / 2;
        // The frame spans half its height on each side of its centre, and the bottom quarter runs
        // from 0.25 to 0.5 of its height below it, so 0.375 lands in the middle of the band.
        int band = (int) (mask.getHeight() * 0.4f + frameHeight * 0.375f);
        // The frame's centre, which lies outside the band.
        int above = (int) (mask.getHeight() * 0.4f);
        assertEquals(0, pixel(mask, x, band));
        mask.showPassportStyleFrame();
        // Inside the band the mask draws white at alpha 0x80; the check below masks in full alpha
        // to compare the colour alone.
        assertEquals(0x80, Color.alpha(pixel(mask, x, band)));
        assertEquals(Color.WHITE, pixel(mask, x, band) | 0xFF000000);
        assertEquals(0, pixel(mask, x, above));
        mask.showDocStyleFrame();
        assertEquals(0, pixel(mask, x, band));
    }

    @Test
    public void messageViewSwitchesTheExampleImage() throws Exception {
        try (FileServer server = new FileServer()) {
            // put returns the URL that the server serves the given bytes at.
            String standard = server.put("/standard.png", new byte[]{1});
            String passport = server.put("/passport.png", new byte[]{2});
            AutoClassifyScanMessageViewLite message = new AutoClassifyScanMessageViewLite(activity, null);
            AutoClassifyExampleImgView examples = message.findViewById(ZR.id.horizontal_scroll_view);
            examples.setImgUrlList(Arrays.asList(standard, passport));
            message.onAutoClassifyResultPassport(true);
            assertTrue(message.isShowPassportExample());
            message.onAutoClassifyResultPassport(false);
            assertFalse(message.isShowPassportExample());
            LinearLayout row = examples.findViewById(ZR.id.linear_layout);
            // Only one example image is in the row at a time.
            assertEquals(1, row.getChildCount());
            // The image loads run off the test thread, so this waits up to 2 s for three requests.
            for (int i = 0; i < 100 && server.requests.size() < 3; i++) {
                Thread.sleep(20);
            }
            // One fetch for each image shown: standard at first, passport after the switch, then
            // standard again.
            assertEquals(Arrays.asList("/standard.png", "/passport.png", "/standard.png"), server.requests);
        }
    }

    @Test
    public void guideHidesAfterItsPlays() {
        FrameLayout root = new FrameLayout(activity);
        ScanDocGuideLayout guide = new ScanDocGuideLayout(activity);
        root.addView(guide);
        activity.setContentView(root);
        idle(100);

        for (int page = 1; page <= 2; page++) {
            guide.showDocGuideAnim(page, 0.5f);
            // The guide is 70 % of the root's width and centred. For a width of 480: (480 - 336) /
            // 2 = 72.
            assertEquals((root.getWidth() - (int) (root.getWidth() * 0.7f)) / 2, guide.getTranslationX(), 0.01f);
            // Still visible at 3200 ms, and hidden by 3500 ms, for each of pages 1 and 2.
            idle(3200);
            assertEquals("page " + page, View.VISIBLE, guide.getVisibility());
            idle(300);
            assertEquals("page " + page, View.INVISIBLE, guide.getVisibility());
        }

        guide.showDocGuideAnim(0, 0.5f);
        // The slide shows the front card that the flips turned away.
        View front = guide.findViewById(ZR.id.guideFront);
        assertEquals(1f, front.getAlpha(), 0f);
        assertEquals(0f, front.getRotationY(), 0f);
        // The slide runs longer: still visible at 5300 ms, and hidden by 5600 ms.
        idle(5300);
        assertEquals(View.VISIBLE, guide.getVisibility());
        idle(300);
        assertEquals(View.INVISIBLE, guide.getVisibility());
    }
}
