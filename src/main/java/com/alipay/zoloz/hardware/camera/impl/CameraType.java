package com.alipay.zoloz.hardware.camera.impl;

/**
 * One camera setting of the frame-collection sweep.
 */
public enum CameraType {
    /**
     * Group strings must spell these names exactly, since parsing uses valueOf.
     */
    EXPOSURE_LOW,
    EXPOSURE_HIGH,
    WB_AUTO,
    WB_DAYLIGHT,
    WB_INCANDESCENT
}
