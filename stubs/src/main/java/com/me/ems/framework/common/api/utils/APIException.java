// Stand-in for the host server: a checked exception carrying an error code, arguments and an optional HTTP status; the message only goes to getMessage().
package com.me.ems.framework.common.api.utils;

import javax.ws.rs.core.Response;

public class APIException extends Exception {

    /** Code thrown when a request carries no data to work on. */
    private static final String NO_DATA_AVAILABLE = "GENERIC0002";

    private final String errorCode;
    private final String[] arguments;
    private final Response.Status status;

    public APIException(String errorCode) {
        this(null, errorCode, null, null);
    }

    public APIException(String errorCode, String errorMessage) {
        this(null, errorCode, errorMessage, null);
    }

    public APIException(String errorCode, String errorMessage, String[] arguments) {
        this(null, errorCode, errorMessage, arguments);
    }

    public APIException(Response.Status status, String errorCode, String errorMessage, String[] arguments) {
        super(errorMessage != null ? errorCode + ": " + errorMessage : errorCode);
        this.status = status;
        this.errorCode = errorCode;
        this.arguments = arguments == null ? new String[0] : arguments.clone();
    }

    public static APIException noDataAvailable() {
        return new APIException(NO_DATA_AVAILABLE);
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String[] getArguments() {
        return arguments.clone();
    }

    /** The status given at construction, or null when the code's status applies. */
    public Response.Status getStatus() {
        return status;
    }
}
