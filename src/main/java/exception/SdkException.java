package exception;

import app.play.error.ErrorCode;

/**
 * Misuse of the SDK, such as missing start-up parameters.
 */
public class SdkException extends RuntimeException {
    private final ErrorCode errorCode;

    public SdkException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode() {
        return errorCode;
    }
}
