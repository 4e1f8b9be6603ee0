/*
 * Copies the camera preview surface into a bitmap and adds it to the presenter's other blob
 * elements with subtype "screen", then releases countDownLatch once. The copy is asynchronous:
 * PixelCopy fills the bitmap and calls back on the surface view's handler, where the element is
 * built and the latch is released. If capture is not requested, if the view is not a
 * CameraSurfaceView, or if the request throws, the latch is released at once along with a matching
 * record.
 */
package com.alipay.zoloz.zface.group.task;

import android.graphics.Bitmap;
import android.view.PixelCopy;
import android.view.SurfaceView;

import com.alipay.mobile.security.bio.utils.BioLog;
import com.alipay.zoloz.hardware.camera.impl.util.FalconUtil;
import com.alipay.zoloz.hardware.camera.widget.CameraSurfaceView;
import com.alipay.zoloz.toyger.blob.BitmapHelper;
import com.alipay.zoloz.toyger.blob.model.FaceBlobElement;
import com.alipay.zoloz.zface.group.ZFaceGroupPresenter;

import java.util.HashMap;
import java.util.Map;

public class CollectScreenFrameTask implements CollectBlobInfoTask {
    private ZFaceGroupPresenter mFaceGroupPresenter;

    @Override
    public void collect(ZFaceGroupPresenter faceGroupPresenter) {
        collectScreenFrame(faceGroupPresenter);
    }

    protected void collectScreenFrame(ZFaceGroupPresenter faceGroupPresenter) {
        final Map<String, Object> extInfo = faceGroupPresenter.mExtInfo;
        mFaceGroupPresenter = faceGroupPresenter;
        // Both checks are needed: the extInfo flag asks for the capture, and PixelCopy needs a
        // SurfaceView as its source.
        if (FalconUtil.needCollectScreen(extInfo) && faceGroupPresenter.mSurfaceView instanceof CameraSurfaceView) {
            final SurfaceView surfaceView = (CameraSurfaceView) faceGroupPresenter.mSurfaceView;
            // The bitmap's width is the preview height and its height is the preview width;
            // RGB_565 stores two bytes per pixel.
            final Bitmap bitmap = Bitmap.createBitmap(faceGroupPresenter.mCameraPreviewHeight, faceGroupPresenter.mCameraPreviewWidth, Bitmap.Config.RGB_565);
            try {
                PixelCopy.request(surfaceView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
                    @Override
                    public void onPixelCopyFinished(int copyResult) {
                        // On any other result no element is added, yet the latch is still released
                        // and the record still says success.
                        if (copyResult == PixelCopy.SUCCESS) {
                            Bitmap reverseBitmap = BitmapHelper.reverseBitmap(bitmap, 0);
                            FaceBlobElement faceBlobElement = faceGroupPresenter.mToygerFaceService.getBlobManager().generateFaceElem(reverseBitmap, "screen");
                            faceGroupPresenter.otherBlobElem.add(faceBlobElement);
                            // The timestamp is taken when the copy finishes, not when it was
                            // requested.
                            extInfo.put("screen_timestamp", String.valueOf(System.currentTimeMillis()));
                        }
                        recordScreenCollectEnd("collect screen success: ");
                        faceGroupPresenter.countDownLatch.countDown();
                    }
                }, surfaceView.getHandler());
            } catch (Exception e) {
                // A request that fails to start ends up here, so no callback will come and this
                // branch must release the latch.
                BioLog.e(e);

                recordScreenCollectEnd("collect screen failure: " + e.getMessage());
                faceGroupPresenter.countDownLatch.countDown();

            }
        } else {
            recordScreenCollectEnd("not need to collect screen");
            faceGroupPresenter.countDownLatch.countDown();
        }
    }

    private void recordScreenCollectEnd(String msg) {
        HashMap<String, String> timerMap = new HashMap<>();
        timerMap.put("msg", msg);
        mFaceGroupPresenter.record("collectScreenTaskEnd", timerMap);
    }
}
