package com.vivo.unionsdk.network;

/**
 * A failed load: the HTTP status, or 0 where there is none, and what went wrong.
 */
public class DataLoadError {
    private final int errorCode;
    private final String message;

    /**
     * The message is kept as given; a null one prints as "null" in toString.
     */
    public DataLoadError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "DataLoadError{errorCode=" + errorCode + ", message=" + message + "}";
    }
}
