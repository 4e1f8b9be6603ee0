/*
 * Singleton front end for the native cameras: the first getInstance call fills a static list of
 * camera ids from NDKCameraUtil and throws if it is empty, and later calls return the same
 * instance. open builds a SmileCamera for an id, getCameraID finds ids by lens facing through
 * CameraManager, and getPropPreviewSizeWithServerConfig picks a preview size from a list like the
 * one SmileCamera.getSupportedPreviewSizes returns.
 */
package com.alipay.zoloz.hardware.camera2;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;

import com.alipay.mobile.security.bio.utils.BioLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmileCameraKit {

    private Context mContext;
    private static ArrayList<String> mCameraList = new ArrayList<>();
    private SmileCameraSizeComparator sizeComparator = new SmileCameraSizeComparator();
    private static Map<String, Integer> mSupportedMap;
    private ArrayList<CameraStatusCallback> mCallbackList = new ArrayList<>();
    private static SmileCameraKit sInstance;

    /**
     * Orders sizes by width only, ascending; equal widths compare equal, and because
     * Collections.sort is stable they keep their input order.
     */
    private class SmileCameraSizeComparator implements Comparator<SmileCamera.AImage> {

        @Override
        public int compare(SmileCamera.AImage o1, SmileCamera.AImage o2) {
            if (o1.width == o2.width) {
                return 0;
            } else if (o1.width > o2.width) {
                return 1;
            } else {
                return -1;
            }
        }
    }

    public interface CameraStatusCallback {
        void onCameraAvailable(String cameraId, long ndkCameraPtr);

        void onCameraUnavailable(String cameraId, long ndkCameraPtr);
    }

    private SmileCameraKit(Context context) {
        mContext = context;
    }

    /**
     * Returns null when context is null or camera access throws CameraAccessException.
     */
    public static CameraCharacteristics getCameraCharacteristicsForCameraId(Context context, String cameraId) {
        if (context == null) {
            return null;
        }
        CameraManager cameraMgr = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            return cameraMgr.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException ignored) {
        }
        return null;
    }

    /**
     * The first context passed is kept by the instance and later used by getCameraID.
     */
    public static SmileCameraKit getInstance(Context context) throws IllegalAccessException {
        if (sInstance == null) {
            mCameraList = NDKCameraUtil.getSupportCameraList(context);
            if (mCameraList.size() == 0) {
                throw new IllegalAccessException();
            }
            sInstance = new SmileCameraKit(context);
        }
        return sInstance;
    }

    // open a target camera
    public SmileCamera open(String cameraId, SmileCamera.StateCallback stateCallback, Handler callbackHandler) {
        return new SmileCamera(cameraId, stateCallback, callbackHandler);
    }

    // get support all camera within device
    public String[] getCameraList() {
        String[] cameras = new String[mCameraList.size()];
        return mCameraList.toArray(cameras);
    }

    public String getBackCameraID() {
        return getCameraID(CameraCharacteristics.LENS_FACING_BACK);
    }

    public String getFrontCameraID() {
        return getCameraID(CameraCharacteristics.LENS_FACING_FRONT);
    }

    /**
     * Gets camera ID.
     */
    private String getCameraID(int facing) {
        CameraManager cameraMgr = (CameraManager) mContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String cameraId : mCameraList) {
                CameraCharacteristics characteristics = cameraMgr.getCameraCharacteristics(cameraId);
                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (lensFacing != null && lensFacing == facing) {
                    return cameraId;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return "-1";
    }

    /**
     * Sorts imageFormats in place by width, then takes the first size whose height is at least
     * originReslution and whose ratio matches previewRate; failing that, the last size with a
     * lower height; failing that, the widest. For example, with 640x480, 1280x720 and 1920x1080,
     * rate 1.777 and 720: 640x480 is low, and 1280x720 (ratio 1.778) matches first, so it is
     * returned.
     */
    public SmileCamera.AImage getPropPreviewSizeWithServerConfig(List<SmileCamera.AImage> imageFormats, float previewRate, int originReslution) {
        if (imageFormats == null) {
            return null;
        }

        Collections.sort(imageFormats, sizeComparator);

        int configIndex = -1;
        int index = 0;
        int lowIndex = -1;
        Map<String, String> previewSizeMap = new HashMap<>();
        for (SmileCamera.AImage format : imageFormats) {
            int w = format.width;
            int h = format.height;

            previewSizeMap.put("resolution" + index, w + "*" + h);

            // select a preview size
            if (format.height < originReslution) {
                // lowIndex is the index of the last low entry, wherever it stands in the width
                // order.
                lowIndex = index;
            } else if (equalRate(format, previewRate)) {
                BioLog.i("PreviewSize:w = " + format.width + "h = " + format.height);
                if (configIndex < 0) {
                    configIndex = index;
                }
            }

            ++index;
        }

        // no preview size matches the configured rate: fall back
        if (configIndex < 0) {
            if (lowIndex >= 0) {
                configIndex = lowIndex;
            } else {
                configIndex = imageFormats.size() - 1;
            }
        }

        previewSizeMap.put("selected1", imageFormats.get(configIndex).width + "*" + imageFormats.get(configIndex).height);

        return imageFormats.get(configIndex);
    }

    private  boolean equalRate(SmileCamera.AImage s, float rate) {
        // The tolerance is absolute on width/height: 1280/720 = 1.778 matches a rate of 1.8
        // (difference 0.022), but 640/480 = 1.333 does not.
        float r = (float) (s.width) / (float) (s.height);
        return Math.abs(r - rate) <= 0.03;
    }

    public void registerCameraStatusCallback(CameraStatusCallback callback) {

    }

    public void unregisterCameraStatusCallback(CameraStatusCallback callback) {

    }
}
