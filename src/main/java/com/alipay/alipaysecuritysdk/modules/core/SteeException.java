package com.alipay.alipaysecuritysdk.modules.core;

/**
 * A failure of the trusted engine, with its code.
 */
public class SteeException extends Exception {
    public int errorCode;

    public SteeException(int errorCode) {
        // The message carries the code, for example "stee error 5".
        super("stee error " + errorCode);
        this.errorCode = errorCode;
    }
}
