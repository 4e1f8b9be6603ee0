/*
 * Carries an integer error code next to a text message, and getMessage joins them as
 * "[code]message". For example, SCENE_NULL gives "[10006]scene is NULL!". Codes and messages come
 * either from an APSecExceptionEnums entry or from the caller directly.
 */
package com.alipay.alipaysecuritysdk.common.legacy.exception;

public class APSecException extends Exception {

    private int mErrorCode = 0;
    private String mErrorMessage = "";

    /**
     * The code and text are copied from the entry, but super is not called with the text, so only
     * the overridden getMessage exposes it.
     */
    public APSecException(APSecExceptionEnums exceptionEnum) {
        mErrorCode = exceptionEnum.getErrorCode();
        mErrorMessage = exceptionEnum.getErrorMsg();
    }

    public APSecException(String detailMessage) {
        super(detailMessage);
        mErrorMessage = detailMessage;
    }

    /**
     * The message stays the empty string, so getMessage for code 7 yields just "[7]".
     */
    public APSecException(int errorCode) {
        mErrorCode = errorCode;
    }

    public APSecException(int errorCode, String errorMsg) {
        super(errorMsg);
        mErrorCode = errorCode;
        mErrorMessage = errorMsg;
    }

    /**
     * 获取错误码
     *
     * @return 错误的详细错误码
     */
    public int getErrorCode() {
        return mErrorCode;
    }

    /**
     * 获取错误描述
     *
     * @return 错误描述
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * 获取错误信息
     */
    @Override
    public String getMessage() {
        return "[" + mErrorCode + "]" + mErrorMessage;
    }
}
