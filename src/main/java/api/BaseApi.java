package api;

import com.zenrira.warrior.core.http.Request;

import java.util.ArrayList;
import java.util.List;

import listener.RequestListener;

/**
 * Keeps a client's requests until they finish, so that cancelRequests can dispose the rest.
 */
public class BaseApi implements RequestListener {
    private final List<Request> requests = new ArrayList<>();

    protected void addRequest(Request request) {
        synchronized (requests) {
            requests.add(request);
        }
    }

    /**
     * Disposes every request not yet finished; their results are no longer delivered.
     */
    public void cancelRequests() {
        synchronized (requests) {
            for (Request request : requests) {
                request.dispose();
            }
            requests.clear();
        }
    }

    @Override
    public void onFinished(Request request) {
        synchronized (requests) {
            requests.remove(request);
        }
    }
}
