package com.drabelio.android.phone.zdoc.ui.autoclassification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.drabelio.android.phone.zdoc.fancy.ZR;
import com.drabelio.android.phone.zdoc.ui.BaseMaskView;
import com.drabelio.android.phone.zdoc.ui.ScanDocGuideLayout;
import com.drabelio.stub.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZdocViewsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void passportStyleAddsTheMrzBandAndDocumentStyleRemovesIt() {
        AutoClassifyMaskViewLite mask = new AutoClassifyMaskViewLite(activity, null);
        activity.setContentView(mask);
        idle(100);
        assertEquals(1, mask.getCoverDrawer(0, 0).size());
        mask.showPassportStyleFrame();
        List<BaseMaskView.AbsMaskDrawer> cover = mask.getCoverDrawer(0, 0);
        assertEquals(2, cover.size());
        assertEquals("MRZMarkDrawer", cover.get(1).getClass().getSimpleName());
        mask.showDocStyleFrame();
        assertEquals(1, mask.getCoverDrawer(0, 0).size());
        assertTrue(mask.getCoverDrawer(0, 0).get(0) instanceof BaseMaskView.CoverMaskDrawer);
    }

    @Test
    public void messageViewSwitchesTheExampleImage() throws Exception {
        try (FileServer server = new FileServer()) {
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
            assertEquals(1, row.getChildCount());
            for (int i = 0; i < 100 && server.requests.size() < 3; i++) {
                Thread.sleep(20);
            }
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
            assertEquals((root.getWidth() - (int) (root.getWidth() * 0.7f)) / 2, guide.getTranslationX(), 0.01f);
            idle(3200);
            assertEquals("page " + page, View.VISIBLE, guide.getVisibility());
            idle(300);
            assertEquals("page " + page, View.INVISIBLE, guide.getVisibility());
        }

        guide.showDocGuideAnim(0, 0.5f);
        idle(5300);
        assertEquals(View.VISIBLE, guide.getVisibility());
        idle(300);
        assertEquals(View.INVISIBLE, guide.getVisibility());
    }
}
