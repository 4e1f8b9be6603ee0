/*
 * Queries the Camera2 camera list to decide whether the native camera path can be used. A camera
 * qualifies only if it faces front and its hardware level is not LEGACY. isSupportNdk also
 * requires that some camera offers YUV_420_888 output, then defers to the flag stored by
 * DegradeUtil. It records the SDK level and each camera's level and facing in the result's
 * trackData map. getOSVersion supplies an OS brand string for error messages.
 */
package com.alipay.zoloz.hardware.camera2;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class NDKCameraUtil {

    /**
     * Returns the ids of qualifying front cameras. If there are none, or a CameraAccessException
     * stops the loop, the list is empty or holds only the cameras seen so far.
     */
    public static ArrayList<String> getSupportCameraList(Context ctx) {
        ArrayList<String> frontCameraList = new ArrayList<>();

        CameraManager cameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();
            if (cameraIdList.length == 0)
                return frontCameraList;

            for (String id : cameraIdList) {
                CameraCharacteristics characteristics
                        = cameraManager.getCameraCharacteristics(id);

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                boolean yuvSupported = false;
                for (int outputFormat : map.getOutputFormats()) {
                    if (outputFormat == ImageFormat.YUV_420_888) {
                        yuvSupported = true;
                        break;
                    }
                }
                int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (deviceLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY &&
                        facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontCameraList.add(id);
                }
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        return frontCameraList;
    }

    /**
     * 判断当前设备是否支持 NDK 模式
     * @param ctx ctx
     * @return NDKSupportData
     */
    public static NDKSupportData isSupportNdk(Context ctx) {
        ArrayList<String> frontCameraList = new ArrayList<>();

        NDKSupportData data = new NDKSupportData();
        // osVersion holds the numeric SDK level, not a release name.
        data.trackData.put("osVersion",String.valueOf(Build.VERSION.SDK_INT));

        CameraManager cameraManager = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);

        // The flag is shared across all cameras, so one camera with YUV_420_888 output satisfies
        // it, even if that camera is not a qualifying front camera.
        boolean yuvSupported = false;
        try {
            String[] cameraIdList = cameraManager.getCameraIdList();

            for (String id : cameraIdList) {
                CameraCharacteristics characteristics
                        = cameraManager.getCameraCharacteristics(id);

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                for (int outputFormat : map.getOutputFormats()) {
                    if (outputFormat == ImageFormat.YUV_420_888) {
                        yuvSupported = true;
                        break;
                    }
                }
                int deviceLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                if (deviceLevel != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY &&
                        facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    frontCameraList.add(id);
                }

                // Written for every camera, qualifying or not; for id "1" the key is camera1.
                data.trackData.put("camera"+id,",deviceLevel:"+deviceLevel+",facing:"+facing);
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }

        // When the hardware test fails the answer is false whatever is stored. Otherwise the
        // stored flag decides, so once DegradeUtil.put has run the native path stays off even on
        // capable hardware.
        if (frontCameraList.size() == 0 || !yuvSupported) {
            data.trackData.put("isSupportNdk","false");
            data.isSupport = false;
        } else {
            data.isSupport = DegradeUtil.get(ctx);
            data.trackData.put("isSupportNdk",String.valueOf(data.isSupport));
            data.trackData.put("degradeData",String.valueOf(DegradeUtil.get(ctx)));
        }

        return data;
    }

    /**
     * Looks up a vendor system class by name and invokes its getOsBrand method through reflection.
     * If the class or method is missing, or the call fails with one of the four caught exceptions,
     * it prints the trace and returns an empty string.
     */
    public static String getOSVersion() {
        try {
            Class c = Class.forName("com.huawei.system.BuildEx");
            Method m = c.getMethod("getOsBrand");
            return String.valueOf(m.invoke(c));
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
