/*
 * A checked exception that carries an integer error code and a message. A constructor that leaves
 * out either one leaves the code at 0 or the message empty.
 */
package com.alipay.edge.legacy.face;

/**
 * Edge Exception.
 *
 */
public class EdgeException extends Exception {
    
    private int mErrorCode = 0;

    private String mErrorMessage = "";
    
    public EdgeException(String message) {
        super(message);
        mErrorMessage = message;
    }

    /**
     * No message goes to the superclass, so getMessage returns null while getErrorMessage returns
     * an empty string.
     */
    public EdgeException(int errorCode) {
        super();
        mErrorCode = errorCode;
    }

    public EdgeException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
        mErrorMessage = message;
    }
    
    public int getErrorCode() {
        return mErrorCode;
    }
    
    public String getErrorMessage() {
        return mErrorMessage;
    }
}
