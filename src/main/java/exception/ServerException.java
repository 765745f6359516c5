package exception;

/**
 * A reply whose "code" is not one the request accepts; carries that code and the reply's message.
 */
public class ServerException extends Exception {
    private final int code;

    public ServerException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
