package request;

/**
 * Result of a report request: the server's reply text, or the error that ended it.
 */
public interface ResultCallback<T> {

    void onSuccess(String result);

    void onError(Throwable throwable);
}
