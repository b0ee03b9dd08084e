package com.mellerix.bhtsdk.barcode;

/**
 * Thrown by the barcode scanner calls when the service refuses a request or cannot be reached.<br>
 * {@link #getErrorCode()} tells the reason.
 */
public class BarcodeException extends Exception {

    /**
     * The reasons a barcode scanner call fails.
     */
    public enum ErrorCode {
        SCANNER_IN_SQRC_SETTING_MODE,
        SCANNER_IN_FW_UPDATE_MODE,
        SERVICE_HAS_STOPPED,
        SERVICE_NOT_INSTALLED,
        SERVICE_VERSION_TOO_OLD,
        OCR_NOT_AVAILABLE,
        OCR_SETTINGS_TOO_LARGE,
        DATA_IO,
        INVALID_STATE,
        PARAMETER_ERROR,
        SCANNER_NOT_EXIST,
        SCANNER_IN_USE,
        SCANNER_BUSY,
        SCANNER_NO_PRIORITY,
        ALREADY_CLOSED,
        PERMISSION_DENIED,
    }

    private final ErrorCode mErrorCode;     //! 失敗の理由。

    public BarcodeException(ErrorCode errorCode) {
        super(errorCode.name());
        mErrorCode = errorCode;
    }

    public BarcodeException(String message, ErrorCode errorCode) {
        super(message);
        mErrorCode = errorCode;
    }

    public BarcodeException(Throwable cause, ErrorCode errorCode) {
        super(errorCode.name(), cause);
        mErrorCode = errorCode;
    }

    //! 失敗の理由を取得する。
    public ErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * Maps a result code of the service (any value but -1, which means success) to its ErrorCode.<br>
     * 10 and 11 are the StartupSettings' own codes, for which claim() gives a message of its own.
     * A code the SDK does not know is reported as INVALID_STATE.
     * @param resultCode the result code returned by the service.
     * @return the ErrorCode of the result code.
     */
    public static ErrorCode getErrorCode(int resultCode) {
        switch (resultCode) {
            case 2:
            case 13:
                return ErrorCode.PARAMETER_ERROR;
            case 3:
                return ErrorCode.SCANNER_NOT_EXIST;
            case 4:
                return ErrorCode.SCANNER_IN_USE;
            case 5:
                return ErrorCode.SCANNER_BUSY;
            case 6:
                return ErrorCode.SCANNER_NO_PRIORITY;
            case 7:
                return ErrorCode.ALREADY_CLOSED;
            case 8:
                return ErrorCode.PERMISSION_DENIED;
            case 9:
                return ErrorCode.DATA_IO;
            case 10:
            case 20:
                return ErrorCode.SERVICE_NOT_INSTALLED;
            case 11:
            case 21:
                return ErrorCode.SERVICE_VERSION_TOO_OLD;
            case 14:
                return ErrorCode.SCANNER_IN_SQRC_SETTING_MODE;
            case 15:
                return ErrorCode.SCANNER_IN_FW_UPDATE_MODE;
            case 16:
                return ErrorCode.OCR_NOT_AVAILABLE;
            case 17:
                return ErrorCode.OCR_SETTINGS_TOO_LARGE;
            case 18:
                return ErrorCode.SERVICE_HAS_STOPPED;
            default:
                return ErrorCode.INVALID_STATE;
        }
    }

    /**
     * Makes the message for an operation that the scanner's SQRC-setting or FW-update mode refused.
     * @param errorCode SCANNER_IN_SQRC_SETTING_MODE or SCANNER_IN_FW_UPDATE_MODE.
     * @param operation the name of the refused operation.
     * @return the message.
     */
    public static String makeModeErrorMessage(ErrorCode errorCode, String operation) {
        String mode = (errorCode == ErrorCode.SCANNER_IN_FW_UPDATE_MODE) ? "FW update mode" : "SQRC setting mode";
        return operation + "() is not available while the scanner is in " + mode + ".";
    }
}
