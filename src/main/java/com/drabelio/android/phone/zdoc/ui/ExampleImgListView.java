/*
 * Fills a horizontal scroll row with one image view per URL and downloads each image on an
 * AsyncTask. Images therefore appear as their downloads finish, in any order. setImgUrlList copies
 * the list and rebuilds the row. refreshImgs clears the inner LinearLayout and adds fixed-height
 * views whose bitmaps LoadImageTask sets later.
 */
package com.drabelio.android.phone.zdoc.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.mobile.security.bio.utils.DisplayUtil;
import com.drabelio.android.phone.zdoc.fancy.ZR;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A horizontal row of example images, each loaded from its URL, in the LinearLayout
 * (id linear_layout) that the view holds.
 */
public class ExampleImgListView extends HorizontalScrollView {
    /** Height of an example image, in dp. */
    protected float exampleImageHeight = 90;
    /** Space above an example image, in px. */
    protected int exampleImageTopMargin = 12;
    /**
     * Own copy of the URLs, so later changes to the caller's list leave the row unchanged until it
     * is set again.
     */
    private final List<String> urls = new ArrayList<>();

    public ExampleImgListView(Context context) {
        super(context);
    }

    public ExampleImgListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExampleImgListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setImgUrlList(List<String> list) {
        urls.clear();
        // A null list empties the row.
        if (list != null) {
            urls.addAll(list);
        }
        refreshImgs();
    }

    public void refreshImgs() {
        // Needs a child with id linear_layout; each refresh first removes all earlier image views.
        LinearLayout row = findViewById(ZR.id.linear_layout);
        row.removeAllViews();
        // Converted once per refresh; for example, 90 dp at density 2.0 gives about 180 px.
        int height = DisplayUtil.dip2px(getContext(), exampleImageHeight);
        for (String url : urls) {
            ImageView image = new ImageView(getContext());
            image.setScaleType(ImageView.ScaleType.FIT_XY);
            // Width wraps the bitmap, so an image view takes no width until its bitmap arrives.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, height);
            params.topMargin = exampleImageTopMargin;
            // The download starts before the view is added; AsyncTask delivers the bitmap on the
            // main thread.
            new LoadImageTask(getContext(), new ImageView[]{image}).execute(url);
            row.addView(image, params);
        }
    }

    /** Downloads an image and shows it in the given image views; a failed download shows nothing. */
    public static class LoadImageTask extends AsyncTask<String, Void, Bitmap> {
        private final ImageView[] imageViews;

        public LoadImageTask(Context context, ImageView[] imageViews) {
            this.imageViews = imageViews;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(urls[0]).openConnection();
                // Allows 10 s for connecting and 10 s for each read.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int read = in.read(buffer); read > 0; read = in.read(buffer)) {
                        body.write(buffer, 0, read);
                    }
                    byte[] bytes = body.toByteArray();
                    // decodeByteArray returns null for undecodable bytes, which onPostExecute
                    // treats like a failed download.
                    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                }
            } catch (Exception e) {
                // Any failure, including an HTTP error status that makes getInputStream throw, is
                // logged and gives null.
                BioLog.e(e);
                return null;
            } finally {
                // Disconnects in every case, after try-with-resources has closed the stream.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                for (ImageView imageView : imageViews) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }
}
