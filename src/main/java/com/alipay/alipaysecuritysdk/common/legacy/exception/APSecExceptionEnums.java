/*
 * A fixed list of SDK error codes, 10001 through 10007, each paired with a message.
 * APSecException's enum constructor reads both values through the final getters.
 */
package com.alipay.alipaysecuritysdk.common.legacy.exception;

public enum APSecExceptionEnums {
    UNSUPPORTED_FUNCTION(10001, "未支持的功能"),
    CONTEXT_NULL(10002, "context为null，请调用APSecuritySdk.init"),
    BIZTOKEN_NULL(10003, "bizToken为空，请调用APSecuritySdk.getInstance().init()设置bizToken"),
    BACKGROUND_RUNNING(10004, "进程正在后台运行，禁止调用设备信息采集方法"),
    DEVICE_COLOR_MODULE_NULL(10005, "device color module is NULL!"),
    SCENE_NULL(10006, "scene is NULL!"),
    SCENE_RISK_BUILD_RESULT_ERR(10007, "get scene risk error!");

    private String errorMsg;
    private int errorCode;

    public final int getErrorCode() {
        return errorCode;
    }

    public final String getErrorMsg() {
        return errorMsg;
    }

    /**
     * The code and message are stored as given and never changed afterwards.
     */
    private APSecExceptionEnums(int code, String msg) {
        errorCode = code;
        errorMsg = msg;
    }
}
