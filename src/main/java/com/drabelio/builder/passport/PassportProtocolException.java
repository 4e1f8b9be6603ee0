package com.drabelio.builder.passport;

/**
 * The chip refused a step of the access protocol (BAC), e.g. because the document data is wrong.
 */
public class PassportProtocolException extends Exception {
    /**
     * Keeps the cause, so the card-level failure stays in the stack trace.
     */
    public PassportProtocolException(String message, Throwable cause) {
        super(message, cause);
    }
}
