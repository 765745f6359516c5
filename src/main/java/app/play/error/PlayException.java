/*
 * An IOException that carries an ErrorCode. Its toString prints the code's name and the message,
 * for example BSYPlayException{code=TOKEN_INVALID, message=bad token}.
 */
package app.play.error;

import java.io.IOException;

public class PlayException extends IOException {
    private ErrorCode errorCode;

    public PlayException(ErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public PlayException(ErrorCode errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    @Override
    public String toString() {
        return "BSYPlayException{" +
                "code=" + errorCode +
                ", message=" + getMessage() +
                '}';
    }
}
