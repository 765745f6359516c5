/*
 * Runs requests through HttpUtils and checks the JSON envelope of each reply. execute blocks and
 * returns the parsed result, while enqueueWithParser runs execute on a ThreadUtils worker and
 * hands the outcome back on the main thread. Every failure becomes a numeric code before it
 * reaches the callback. The shared Request.disposed flag is read after the network call and again
 * on the main thread, so a request disposed before delivery gets no callback; delivery then
 * disposes the request and tells its listener.
 */
package com.zenrira.warrior.core.http;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

import com.zenrira.warrior.core.thread.ThreadUtils;
import exception.ServerException;

public class HttpExecutor {

    public static <T> T execute(Request request, JsonParser<T> parser) throws ServerException, IOException, JSONException {
        String response = HttpUtils.execute(request);
        // A request disposed while the call was in flight yields null, and enqueueWithParser then
        // returns without any callback.
        if (request.disposed) {
            return null;
        }
        JSONObject json = new JSONObject(response);
        int code = json.optInt("code");
        String msg = json.optString("msg");
        // The body must carry a code listed in request.codes, and optInt gives 0 when the field is
        // missing. With the default set {1}, {"code":1} passes and {"code":500,"msg":"x"} throws
        // ServerException(500, "x").
        if (!request.codes.contains(code)) {
            throw new ServerException(code, msg);
        }

        if (parser != null) {
            return parser.parse(json);
        }
        // Without a parser the raw body string is returned as T unchecked, so a caller passing
        // null must expect String, as enqueue does.
        return (T) response;
    }

    public static void enqueue(final Request request, Callback<String> callback) {
        enqueueWithParser(request, callback,null);
    }

    public static void notifyError(Request request, Callback callback, int code, String message, Exception e) {
         postError(request, callback, code, message, e);
    }

    public static <T> void enqueueWithParser(final Request request, final Callback<T> callback, final JsonParser<T> parser) {
        ThreadUtils.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    T result = execute(request, parser);
                    if (request.disposed) {
                        return;
                    }
                    notifySuccess(request, callback, result);
                } catch (UnknownHostException e) {
                    notifyError(request, callback, -3, e.getMessage(), e);
                } catch (SocketTimeoutException e) {
                    notifyError(request, callback, -2, e.getMessage(), e);
                } catch (IOException e) {
                    notifyError(request, callback, -1, e.getMessage(), e);
                } catch (JSONException e) {
                    notifyError(request, callback, -4, e.getMessage(), e);
                } catch (ServerException e) {
                    notifyError(request, callback, e.getCode(), e.getMessage(), e);
                } catch (Exception e) {
                    notifyError(request, callback, 0, e.getMessage(), e);
                }
            }
        });
    }

    public static void notifySuccess(Request request, Callback callback, Object result) {
        postSuccess(request, callback, result);
    }

    public static void installCache(File dir, long size) {
        HttpUtils.installCache(dir,size);
    }

    private static void postError(final Request request, final Callback callback, final int code, final String message, final Exception e) {
        // With a null callback nothing is posted, so the request is neither disposed nor reported
        // to its listener.
        if (callback != null) {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (!request.disposed) {
                        callback.onError(code, message, e);
                    }
                    // Disposing after delivery marks the request finished; the listener still
                    // hears onFinished when the callback was skipped because the request had
                    // already been disposed.
                    request.dispose();
                    if (request.listener!=null) {
                        request.listener.onFinished(request);
                    }
                 }
            });
        }
    }

    private static <T> void postSuccess(final Request request, final Callback<T> callback, final T result) {
        if (callback != null) {
            ThreadUtils.runOnMain(new Runnable() {
                @Override
                public void run() {
                    if (!request.disposed) {
                        callback.onSuccess(result);
                    }
                    request.dispose();
                    if (request.listener!=null) {
                        request.listener.onFinished(request);
                    }
                 }
            });
        }
    }
}
