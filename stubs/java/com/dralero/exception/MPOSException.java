package com.dralero.exception;

/**
 * Stand-in for the C821 reader SDK's exception (the SDK is not available here): an error code and
 * its text.
 */
public class MPOSException extends Exception {
    private final int errCode;

    public MPOSException(int errCode, String message) {
        super(message);
        this.errCode = errCode;
    }

    public int getErrCode() {
        return errCode;
    }
}
