package com.alipay.blueshield.legacy;

import com.alipay.edge.legacy.face.EdgeException;

/**
 * An error of a trusted-terminal module, with its code.
 */
public class TrustedException extends EdgeException {
    /**
     * The code is kept by EdgeException, which model-protect calls also throw.
     */
    public TrustedException(int errorCode) {
        super(errorCode);
    }

    public TrustedException(int errorCode, String message) {
        super(errorCode, message);
    }
}
