package com.mellerix.bhtsdk.touchtrigger;

/**
 * Thrown by the TouchTrigger calls when the service cannot be used or refuses a request.
 * {@link #getErrorCode()} tells the reason.
 */
public class TouchTriggerException extends Exception {

    /**
     * The reasons a TouchTrigger call fails.
     */
    public enum ErrorCode {
        /** The OS is older than TouchTrigger supports. */
        OS_VERSION_TOO_OLD,
        /** The TouchTrigger service is not installed. */
        SERVICE_NOT_INSTALLED,
        /** The TouchTrigger service is older than this SDK supports. */
        SERVICE_VERSION_TOO_OLD,
        /** The TouchTrigger service demands a newer SDK. */
        SDK_VERSION_TOO_OLD,
        /** The service is not connected, or the instance has been destroyed. */
        SERVICE_HAS_STOPPED,
        /** The service refused a setting. */
        INVALID_PARAMETER,
        /** The service refused a call in its current state. */
        INVALID_STATE,
        /** Any other failure. */
        UNKNOWN,
    }

    private final ErrorCode mErrorCode;

    public TouchTriggerException(String message, ErrorCode errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public TouchTriggerException(Throwable cause, ErrorCode errorCode) {
        super(cause);
        mErrorCode = errorCode;
    }

    public TouchTriggerException(ErrorCode errorCode) {
        super(errorCode.name());
        mErrorCode = errorCode;
    }

    public TouchTriggerException(ErrorCode errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    /**
     * Gets the reason of the failure.
     *
     * @return The ErrorCode.
     */
    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * Maps a result code of the service (any value but -1, which means success) to its ErrorCode.
     *
     * @param resultCode The result code returned by the service.
     * @return The ErrorCode, UNKNOWN for a code this SDK does not know.
     */
    public static ErrorCode getErrorCode(int resultCode) {
        switch (resultCode) {
            case 1:
                return ErrorCode.INVALID_PARAMETER;
            case 2:
                return ErrorCode.INVALID_STATE;
            default:
                return ErrorCode.UNKNOWN;
        }
    }
}
