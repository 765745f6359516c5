package listener;

import com.zenrira.warrior.core.http.Request;

/**
 * Told on the main thread once HttpExecutor has delivered a request's result.
 */
public interface RequestListener {

    void onFinished(Request request);
}
