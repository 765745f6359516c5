package request;

/**
 * A request that delivers its result to a callback, which may be null.
 */
public abstract class AbstractRequest<T> {

    public abstract void execute(ResultCallback<T> callback);
}
