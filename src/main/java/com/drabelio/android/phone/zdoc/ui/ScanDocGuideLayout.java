/*
 * Shows a guide image over the scan view that either slides into place or flips between a front
 * and a back face, replaying until count reaches 3 and then hiding it. showDocGuideAnim is the
 * entry point: it skips a repeat of the last page number, loads the two flip animator sets on
 * first use, and runs the slide guide for page 0 and the flip guide for any other page. Both
 * guides first place and reset the image through setGuideImgLocation, and their replay loops share
 * the count field. hiddenAnim hides the image and remembers the last hide request so that a
 * repeated request is ignored.
 */
package com.drabelio.android.phone.zdoc.ui;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import drabelio.ap.com.toolkit.R2;
import com.drabelio.android.phone.zdoc.fancy.ZR;

/**
 * 扫描证件，文档翻转法指引的UI逻辑
 */

public class ScanDocGuideLayout extends FrameLayout {

    /**
     * Starts at -1, so the first showDocGuideAnim call runs for any page number of 0 or above.
     */
    private int       lastPageNo  = -1;
    private boolean   lastHidden  = false;
    private ImageView mGuideImgFront;
    private ImageView mGuideImgBack;
    private View      mGuideImgLayout;
    //动画集
    private AnimatorSet mFrontRightOutSet;
    private AnimatorSet mBackIntSet;
    /**
     * Vertical position of the image centre, as a fraction of the parent height.
     */
    private float     mFrameLocation;
    /**
     * Play counter shared by both loops: a cycle starts at 1 and each replay adds 1. At 3 the
     * image is hidden and the counter goes back to 1, so one cycle plays three times.
     */
    private int count=1;
    public ScanDocGuideLayout(Context context) {
        this(context, null);
    }

    public ScanDocGuideLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScanDocGuideLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();
    }

    private void initLayout(){
        mGuideImgLayout = LayoutInflater.from(getContext()).inflate(ZR.layout.layout_zdoc_guide_flip_images, this,true);
        mGuideImgFront = mGuideImgLayout.findViewById(ZR.id.guideFront);
        mGuideImgBack = mGuideImgLayout.findViewById(ZR.id.guideBack);
    }


    public void showDocGuideAnim(int pageNo,float frameLocation){
        if (lastPageNo == pageNo) {
            return;
        }else{
            lastPageNo = pageNo;
        }
        // Both sets are inflated together once and then reused, and the flip guide retargets and
        // restarts these same instances.
        if (mFrontRightOutSet == null) {
            mFrontRightOutSet = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), ZR.animator.zodc_guide_front_anim_out);//加载动画
            mBackIntSet = (AnimatorSet) AnimatorInflater.loadAnimator(getContext(), ZR.animator.zodc_guide_back_anim_in);//加载动画
        }
        mFrameLocation=frameLocation;
        if (pageNo == 0){
            //移动图片样式展示
            startDocTransformGuide();
        }else {
            //翻页动画
            startDocFlipGuide();
        }
    }

    /**
     * Makes this view visible, sizes and places the image, shows the front face unflipped and
     * hides the back face. Returns the slide start offset as x and the centred offset as y, both
     * for translationX.
     */
    private Point setGuideImgLocation(){
        setVisibility(VISIBLE);
        int width,height;
        ViewParent parent = getParent();
        if (parent instanceof View){
            View view= (View) parent;
            width = view.getWidth();
            height = view.getHeight();
        }else {
            width = getResources().getDisplayMetrics().widthPixels;
            height = getResources().getDisplayMetrics().heightPixels;
        }
        //处理证件样式引导处理
        int imgWidth = (int) (width * 0.7f);
        // The width is 70% of the available width, and the height is that width × 0.63084114, so a
        // width of 1000 gives 700 × 441.
        int imgHeight = (int) (imgWidth * 0.63084114f);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(imgWidth, imgHeight);
        // Centres the image on mFrameLocation: with a height of 2000, a location of 0.5 and an
        // image height of 441, topMargin is 1000 − 220 = 780.
        layoutParams.topMargin = (int) ((mFrameLocation*height)-(imgHeight/2));
        // When the slide guide is off, a start margin centres the image; when it is on, the margin
        // stays 0 and translationX does the centring.
        if (! R2.bool.zdoc_scan_guide_anim()) {
            {
                layoutParams.setMarginStart((width - imgWidth) / 2);
            }
        }
        mGuideImgLayout.setLayoutParams(layoutParams);
        mGuideImgLayout.setVisibility(VISIBLE);
        mGuideImgFront.setVisibility(VISIBLE);
        mGuideImgFront.setAlpha(1f);
        mGuideImgFront.setRotationY(0f);
        mGuideImgBack.setVisibility(INVISIBLE);
        Point result;
        Configuration configuration = getResources().getConfiguration();
        int  layoutDirection= configuration.getLayoutDirection();
        // translationX is in screen pixels, so right-to-left layouts negate both offsets: a width
        // of 1000 gives (700, 150) left to right and (−700, −150) right to left.
        if (layoutDirection == View.LAYOUT_DIRECTION_RTL){
            result = new Point(-imgWidth,-(width - imgWidth) / 2);
        }else {
            result = new Point(imgWidth, (width - imgWidth) / 2);
        }
        return result;
    }
    private void startDocTransformGuide(){
        if (! R2.bool.zdoc_scan_guide_anim()) {
            return;
        }
        Point point = setGuideImgLocation();
        float fromX = point.x;
        float toX = point.y;
        // Moves from one image width past the resting spot to the centred offset over 1 second,
        // with ease-in-out.
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(mGuideImgLayout, "translationX", fromX, toX);
        translationAnim.setDuration(1000);
        translationAnim.setInterpolator(new AccelerateDecelerateInterpolator());
        translationAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                mGuideImgLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 800 ms after each slide and replays the same animator until count
                        // reaches 3.
                        if (count >= 3) {
                            mGuideImgLayout.setVisibility(INVISIBLE);
                            count=1;
                        } else {
                            animation.start();
                            count++;
                        }
                    }
                }, 800);
            }
        });
        translationAnim.start();

    }

    /**
     * 翻页动画指引，正反面图片交替翻转
     */
    private void startDocFlipGuide() {
        if (! R2.bool.zdoc_scan_flip_anim()) {
            return;
        }
        Point point = setGuideImgLocation();
        // With the slide guide on, the image is centred by its translation, as a slide leaves it.
        if (R2.bool.zdoc_scan_guide_anim()) {
            mGuideImgLayout.setTranslationX(point.y);
        }
        // Scaling by density keeps the same apparent distance on every screen: density 3 gives
        // 48000.
        float scale = getResources().getDisplayMetrics().density * 16000;
        //设置镜头距离，避免翻转时图片变形
        mGuideImgLayout.setCameraDistance(scale);
        mGuideImgFront.setCameraDistance(scale);
        mGuideImgBack.setCameraDistance(scale);

        mGuideImgFront.setVisibility(VISIBLE);
        mGuideImgBack.setVisibility(VISIBLE);


        // The front set animates out while the back set animates in, and both start together so
        // the two faces swap in step.
        mFrontRightOutSet.setTarget(mGuideImgFront);
        mBackIntSet.setTarget(mGuideImgBack);
        mFrontRightOutSet.start();
        mBackIntSet.start();
        // After each front flip, waits 500 ms, then replays both sets until count reaches 3 and
        // hides the image. The set is reused, so the listener of an earlier guide is dropped.
        mFrontRightOutSet.removeAllListeners();
        mFrontRightOutSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                super.onAnimationEnd(animation);
                mGuideImgLayout.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (count >= 3) {
                            mGuideImgLayout.setVisibility(INVISIBLE);
                            count=1;
                        } else {
                            mFrontRightOutSet.start();
                            mBackIntSet.start();
                            count++;
                        }
                    }
                }, 500);
            }
        });
    }

    /**
     * On page 0, isVisible also counts as a hide request. A true flag hides the image, while a
     * false one only clears lastHidden and leaves the visibility as it is.
     */
    public void hiddenAnim(boolean isVisible,boolean flag){
       if (lastPageNo == 0){
           flag = isVisible||flag;
       }
        if (lastHidden == flag){
            return;
        }
        if (flag){
            mGuideImgLayout.setVisibility(INVISIBLE);
        }
        lastHidden = flag;
    }


}
