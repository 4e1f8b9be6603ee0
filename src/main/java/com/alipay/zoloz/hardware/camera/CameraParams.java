package com.alipay.zoloz.hardware.camera;

/**
 * The camera's current settings, as a camera gives them; no caller reads them yet.
 */
public class CameraParams {
}
