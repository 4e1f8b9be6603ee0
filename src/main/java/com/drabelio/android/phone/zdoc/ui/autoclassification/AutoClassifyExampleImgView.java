/*
 * Shows one centred example image for auto-classification, picked from a standard URL and a
 * passport URL. setImgUrlList stores the two URLs and switch2Passport changes which one is picked.
 * Both then call refreshImgs, which rebuilds the image from the selected URL.
 */
package com.drabelio.android.phone.zdoc.ui.autoclassification;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alipay.mobile.security.bio.utils.DisplayUtil;
import com.drabelio.android.phone.zdoc.fancy.ZR;
import com.drabelio.android.phone.zdoc.ui.ExampleImgListView;

import java.util.List;

public class AutoClassifyExampleImgView   extends ExampleImgListView {
    public AutoClassifyExampleImgView(Context context) {
        super(context);
    }

    public AutoClassifyExampleImgView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoClassifyExampleImgView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    private boolean showPassportExample = false;
    private String standardFrameImage = null;
    private String passportFrameImage = null;

    public boolean isShowPassportExample() {
        return showPassportExample;
    }
    @Override
    public void setImgUrlList(List<String> list) {
        // Index 0 is the standard image and index 1 the passport image. A null list keeps both
        // stored URLs, and a one-element list updates only the standard one.
        if (list != null) {
            if (list.size() >= 2) {
                passportFrameImage = list.get(1);
            }
            if (list.size() > 0) {
                standardFrameImage = list.get(0);
            }
        }
        refreshImgs();
    }

    public void switch2Passport(Boolean showPassport) {
        showPassportExample = showPassport;
        refreshImgs();
    }

    @Override
    public void refreshImgs() {
        String imgUrl = showPassportExample ? passportFrameImage : standardFrameImage;
        // A null or invalid URL returns before the layout is cleared, so the previous image stays
        // on screen.
        if (imgUrl == null || !URLUtil.isValidUrl(imgUrl)) {
            return;
        }
        LinearLayout linearLayout = (LinearLayout) findViewById(ZR.id.linear_layout);
        linearLayout.removeAllViews();
        int imgHeight = DisplayUtil.dip2px(getContext(), exampleImageHeight);
        // The width is the height × 1.5851852, and the equal side margins centre the image on the
        // screen: 200 px high gives 317 px wide, and on a 1080 px screen each margin is 381.
        int imgWidth = (int) (imgHeight * 1.5851852f);
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imgWidth, imgHeight);
        int margin = (DisplayUtil.getScreenMetrics(getContext()).x - imgWidth) / 2;
        layoutParams.setMargins(margin, exampleImageTopMargin, margin, 0);
        // The image is handed to LoadImageTask with the URL and then added with its size and
        // margins.
        new LoadImageTask(getContext(), new ImageView[]{imageView}).execute(imgUrl);

        linearLayout.addView(imageView, layoutParams);

    }

}
