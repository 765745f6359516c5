package exception;

import java.io.IOException;

/**
 * An HTTP status other than 200.
 */
public class HttpResponseException extends IOException {

    public HttpResponseException(String message) {
        super(message);
    }
}
