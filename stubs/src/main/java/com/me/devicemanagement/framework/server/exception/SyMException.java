// Stand-in for the host server: the host's checked exception with an error code.
package com.me.devicemanagement.framework.server.exception;

public class SyMException extends Exception {

    private final int errorCode;

    public SyMException(int errorCode, Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.errorCode = errorCode;
    }

    public SyMException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
