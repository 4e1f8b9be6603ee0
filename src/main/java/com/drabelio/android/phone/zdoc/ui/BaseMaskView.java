package com.drabelio.android.phone.zdoc.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;
import java.util.List;

/**
 * A scan mask over the camera preview: cover drawers dim the screen around the capture frame,
 * frame drawers outline it, and L-shaped marks sit on its corners. Subclasses say which drawers
 * and corner points to use.
 */
public abstract class BaseMaskView extends View {
    /** Draws one part of the mask along a path. */
    public abstract static class AbsMaskDrawer {
        protected Path mPath;

        protected AbsMaskDrawer(Path path) {
            mPath = path;
        }

        public abstract void draw(Canvas canvas, Paint paint);
    }

    /** Fills everything outside the path with the cover paint. */
    public static class CoverMaskDrawer extends AbsMaskDrawer {
        public CoverMaskDrawer(Path path) {
            super(path);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            canvas.save();
            // DIFFERENCE keeps only what lies outside the path, so the cover paint dims everything
            // but the frame. save/restore keeps this clip to this drawer.
            canvas.clipPath(mPath, Region.Op.DIFFERENCE);
            canvas.drawPaint(paint);
            canvas.restore();
        }
    }

    /** Strokes the path with the frame paint. */
    public static class FrameMaskDrawer extends AbsMaskDrawer {
        public FrameMaskDrawer(Path path) {
            super(path);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            canvas.drawPath(mPath, paint);
        }
    }

    /**
     * Base arm length of each corner mark, before the animation delta is added.
     */
    private static final int CORNER_LENGTH = 40;

    protected final Paint mFramePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mCoverPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected int lineNormalColor = Color.WHITE;
    protected RectF mCaptureRect;
    protected float[] rectCornerPoints;

    public BaseMaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mFramePaint.setStyle(Paint.Style.STROKE);
        mFramePaint.setColor(lineNormalColor);
        // Translucent black cover: alpha 0x99 is 153 of 255, about 60 % opaque.
        mCoverPaint.setColor(0x99000000);
    }

    /** The capture frame: an ID-1 card shape, 85 % of the width, centred at 40 % of the height. */
    protected RectF calcCaptureRect(int w, int h) {
        float width = w * 0.85f;
        // For example, w=1000 and h=2000 give an 850 × 536.2 frame from x 75 to 925 and y 531.9 to
        // 1068.1.
        float height = width * 0.63084114f;
        float top = h * 0.4f - height / 2;
        return new RectF((w - width) / 2, top, (w + width) / 2, top + height);
    }

    protected List<AbsMaskDrawer> toList(AbsMaskDrawer... drawers) {
        // Fixed-size list backed by the array, so adding or removing throws.
        return Arrays.asList(drawers);
    }

    /**
     * Called on every onDraw, so it runs once per frame.
     */
    protected abstract List<AbsMaskDrawer> getCoverDrawer(int w, int h);

    protected abstract List<AbsMaskDrawer> getFrameDrawer(int w, int h);

    /** Fills rectCornerPoints with three points a corner (edge, corner, edge). */
    protected abstract void calcCornerPoints(int rectCornerLength);

    protected abstract int getLineWidth();

    protected abstract int getStokeWidth();

    /** How far the corner marks move out in the current frame of their animation. */
    protected abstract int calcAnimDelta();

    /**
     * Also kept in lineNormalColor, and redraws at once.
     */
    public void setLineColor(int color) {
        lineNormalColor = color;
        mFramePaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        for (AbsMaskDrawer drawer : getCoverDrawer(w, h)) {
            drawer.draw(canvas, mCoverPaint);
        }
        // Frame paths use the stroke width and corner marks use the line width. The paint is
        // shared, so each width is set right before its use.
        mFramePaint.setStrokeWidth(getStokeWidth());
        for (AbsMaskDrawer drawer : getFrameDrawer(w, h)) {
            drawer.draw(canvas, mFramePaint);
        }
        // Cover and frame are drawn even at zero size. Corner marks need a laid-out view.
        if (w == 0 || h == 0) {
            return;
        }
        // Marks grow by the animation's current delta. For example, a delta of 8 gives 48-unit
        // arms.
        calcCornerPoints(CORNER_LENGTH + calcAnimDelta());
        mFramePaint.setStrokeWidth(getLineWidth());
        // Six floats per corner make two lines, edge to corner and corner to edge. A null array or
        // a trailing partial group draws nothing.
        for (int corner = 0; rectCornerPoints != null && corner + 5 < rectCornerPoints.length; corner += 6) {
            float[] p = rectCornerPoints;
            canvas.drawLine(p[corner], p[corner + 1], p[corner + 2], p[corner + 3], mFramePaint);
            canvas.drawLine(p[corner + 2], p[corner + 3], p[corner + 4], p[corner + 5], mFramePaint);
        }
    }
}
