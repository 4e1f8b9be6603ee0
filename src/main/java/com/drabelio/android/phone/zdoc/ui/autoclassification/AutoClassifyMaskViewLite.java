/*
 * Draws the capture-area mask for auto-classification in one of two styles on top of the base scan
 * mask. The cover and frame drawer lists start empty, and the base class reads them through
 * getCoverDrawer and getFrameDrawer. showDocStyleFrame fills them with a single rounded rectangle.
 * showPassportStyleFrame adds a white band over the bottom quarter and a dividing line at the
 * band's top. A runnable posted from the constructor applies the document style, first computing
 * mCaptureRect from the view size if it is still unset.
 */
package com.drabelio.android.phone.zdoc.ui.autoclassification;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.drabelio.android.phone.zdoc.fancy.ZR;
import com.drabelio.android.phone.zdoc.ui.BaseMaskView;
import com.drabelio.android.phone.zdoc.ui.ScanLiteMaskView;

import java.util.Collections;
import java.util.List;

public class AutoClassifyMaskViewLite extends ScanLiteMaskView {
    private List<BaseMaskView.AbsMaskDrawer> coverMaskDrawerList = Collections.emptyList();
    private List<BaseMaskView.AbsMaskDrawer> frameDrawerList = Collections.emptyList();
    public final static float ROUND_CORNER = 7f;
    /**
     * The eight radii are all equal, so every path built with them rounds all four corners by 7 px
     * in both x and y.
     */
    public final static float[] BOTTOM_RADII = new float[]{ROUND_CORNER, ROUND_CORNER, ROUND_CORNER, ROUND_CORNER, ROUND_CORNER, ROUND_CORNER, ROUND_CORNER, ROUND_CORNER};

    public AutoClassifyMaskViewLite(Context context, AttributeSet attrs) {
        super(context, attrs);
        mFramePaint.setColor(lineNormalColor);
        init();
    }

    public AutoClassifyMaskViewLite(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFramePaint.setColor(lineNormalColor);
        init();
    }

    private void init() {
        this.post(new Runnable() {
            @Override
            public void run() {
                if (mCaptureRect == null) {
                    mCaptureRect = calcCaptureRect(getWidth(), getHeight());
                }
                showDocStyleFrame();
            }
        });
    }

    @Override
    protected List<BaseMaskView.AbsMaskDrawer> getCoverDrawer(int w, int h) {
        // Ignores w and h and returns the list installed by the last showDocStyleFrame or
        // showPassportStyleFrame call.
        return coverMaskDrawerList;
    }

    @Override
    protected List<BaseMaskView.AbsMaskDrawer> getFrameDrawer(int w, int h) {
        return frameDrawerList;
    }

    @Override
    protected void calcCornerPoints(int rectCornerLength) {
        // Computes the capture rect lazily in the same way init does, so the corner points never
        // read a null rect.
        if (null == mCaptureRect) {
            mCaptureRect = calcCaptureRect(getWidth(), getHeight());
        }
        int CORNER_DELTA = rectCornerLength;
        // Twelve points walk the rectangle clockwise from the top-left, three per corner: arm end,
        // corner, arm end. With left 100, top 200 and a length of 30, the first corner is
        // (100,230), (100,200), (130,200).
        rectCornerPoints = new float[]{
                mCaptureRect.left, mCaptureRect.top + CORNER_DELTA,
                mCaptureRect.left, mCaptureRect.top,
                mCaptureRect.left + CORNER_DELTA, mCaptureRect.top,
                mCaptureRect.right - CORNER_DELTA, mCaptureRect.top,
                mCaptureRect.right, mCaptureRect.top,
                mCaptureRect.right, mCaptureRect.top + CORNER_DELTA,
                mCaptureRect.right, mCaptureRect.bottom - CORNER_DELTA,
                mCaptureRect.right, mCaptureRect.bottom,
                mCaptureRect.right - CORNER_DELTA, mCaptureRect.bottom,
                mCaptureRect.left + CORNER_DELTA, mCaptureRect.bottom,
                mCaptureRect.left, mCaptureRect.bottom,
                mCaptureRect.left, mCaptureRect.bottom - CORNER_DELTA
        };
    }

    public void showDocStyleFrame() {
        coverMaskDrawerList = toList(new BaseMaskView.CoverMaskDrawer(createPath()));
        // Each drawer gets its own Path from a separate createPath call.
        frameDrawerList = toList(new BaseMaskView.FrameMaskDrawer(createPath()));
        invalidate();
    }

    public void showPassportStyleFrame() {
        // The cover keeps the full rounded rect and adds the white band, and the frame adds a
        // horizontal line along the band's top edge.
        coverMaskDrawerList = toList(new BaseMaskView.CoverMaskDrawer(createPath()), new MRZMarkDrawer(createWriteCoverPath()));
        frameDrawerList = toList(new BaseMaskView.FrameMaskDrawer(createMRZFramePath()));
        invalidate();
    }

    private Path createWriteCoverPath() {
        RectF coverRect = new RectF(mCaptureRect);
        // The band starts 75% of the way down the capture rect, so a top of 200 and a height of
        // 400 put it at 500.
        coverRect.top = mCaptureRect.top + mCaptureRect.height() * 0.75f;
        Path path = new Path();
        path.addRoundRect(coverRect, BOTTOM_RADII, Path.Direction.CCW);
        return path;
    }

    private Path createMRZFramePath() {
        Path path = new Path();
        float mrzTop = mCaptureRect.top + mCaptureRect.height() * 0.75f;
        // The line is an open subpath, and the rounded rect is then added to the same path.
        path.moveTo(mCaptureRect.left, mrzTop);
        path.lineTo(mCaptureRect.right, mrzTop);
        path.addRoundRect(mCaptureRect, BOTTOM_RADII, Path.Direction.CCW);
        return path;
    }

    private Path createPath() {
        Path path = new Path();
        path.addRoundRect(mCaptureRect, BOTTOM_RADII, Path.Direction.CCW);
        return path;
    }

    private class MRZMarkDrawer extends BaseMaskView.AbsMaskDrawer {

        public MRZMarkDrawer(Path path) {
            super(path);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            canvas.save();
            // Clipping to the band and then restoring keeps the fill inside the band and leaves no
            // clip on the canvas for later drawers.
            canvas.clipPath(mPath, Region.Op.INTERSECT);
            canvas.drawColor(ContextCompat.getColor(getContext(), ZR.color.z_white_50));
            canvas.restore();
        }
    }

    @Override
    protected int getLineWidth() {
        return 5;
    }

    @Override
    protected int getStokeWidth() {
        return 3;
    }

    @Override
    public void setLineColor(int color) {
        return;
    }

    @Override
    protected int calcAnimDelta() {
        return 0;
    }

}
