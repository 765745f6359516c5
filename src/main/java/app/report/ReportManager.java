/*
 * Sends report events to the server after first obtaining an access token per tag through a
 * handshake. report posts the signed payload straight away when the tag has a token. Otherwise it
 * starts a handshake if none is running and parks the call in the shared RequestQueueHandler. A
 * successful handshake stores the token, marks the tag ENDED and starts the handler's polling,
 * which replays parked calls through report; a failed one clears the tag's state and fails its
 * parked calls. A TOKEN_INVALID answer drops the token and parks the call again.
 */
package app.report;

import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;

import config.AppConfig;
import request.ResultCallback;
import com.zenrira.warrior.core.http.Callback;
import com.zenrira.warrior.core.http.HttpExecutor;
import com.zenrira.warrior.core.http.Request;
import com.zenrira.warrior.core.http.RequestBody;
import app.endpoint.ApiEndpoints;
import app.play.error.ErrorCode;
import util.Md5Util;
import util.NonceUtil;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 封装最基本的网络请求
 */

public class ReportManager {
    private static ReportManager instance;
    // 临时存 accessTokens
    private HashMap<String, String> accessTokens = new HashMap<>();
    /**
     * Per-tag handshake state: GENERATE while a handshake is in flight, ENDED once a token
     * arrived, and no entry before the first handshake or after a failed one.
     */
    private HashMap<String, TokenState> tokenStates = new HashMap<>();
    /**
     * Bound to the main looper, so parked reports are replayed on the main thread.
     */
    private RequestQueueHandler handler;

    public enum TokenState {
        GENERATE, ENDED
    }

    private ReportManager() {
        handler = new RequestQueueHandler(Looper.getMainLooper());
    }

    public static ReportManager getInstance() {
        if (instance == null) {
            synchronized (ReportManager.class) {
                if (instance == null) {
                    instance = new ReportManager();
                }
            }
        }
        return instance;
    }

    /**
     * Derives the handshake fields from the current time in seconds. appKey is the first 16
     * characters of the timestamp's MD5 text. sig hashes the tag's nonce followed by that MD5 text
     * from index 15 onward, so the two slices share the character at index 15.
     */
    private HashMap<String, Object> buildShakeParams(String tag) {
        HashMap<String, Object> shakeParams = new HashMap<>();
        /**
         * 1. 获取当前时间搓
         */
        long timestamp = System.currentTimeMillis() / 1000;

        /**
         * 1. timestamp 的md5 值
         * 2. 取md5 值的前16 位为appkey
         */
        String tempSign = Md5Util.md5("" + timestamp);
        String appKey = tempSign.substring(0, 16);

        /**
         * 根据 tag 生成 nonce
         */
        String nonce = NonceUtil.generate(tag);

        /**
         * sig = md5(nonce + tempSign.substring((15,tempsign.length))
         */
        String sig = Md5Util.md5(nonce + tempSign.substring(15, tempSign.length()));
        shakeParams.put("appKey", appKey);
        shakeParams.put("nonce", nonce);
        shakeParams.put("sig", sig);
        shakeParams.put("timestamp", "" + timestamp);

        return shakeParams;
    }

    public void report(final AppConfig appConfig, final EventPayload payload, final String tag,
                       final ResultCallback<Object> callback) {
        /**
         * 未获取到 token，且没有正在进行的握手
         */
        if(TextUtils.isEmpty(accessTokens.get(tag)) && tokenStates.get(tag) != TokenState.GENERATE){
            tokenStates.put(tag, TokenState.GENERATE);
            requestAccessToken(tag);
        }
        // This is also true right after a handshake was started above, so the first report for a
        // tag is always parked rather than sent without a token.
        if (tokenStates.get(tag) == TokenState.GENERATE) {
            handler.enqueue(new PendingReport(appConfig, payload, tag, callback));
        } else {
            Request.RequestBuilder builder = new Request.RequestBuilder();
            String url = ApiEndpoints.getBaseUrl().concat(String.format("/report/v1/event?accessToken=%s", accessTokens.get(tag)));
            builder.setUrl(url);
            // sign adds sig to the payload's own map, so the same token appears in the URL and
            // also feeds the signature.
            builder.post(RequestBody.createJson(payload.sign(accessTokens.get(tag))));
            HttpExecutor.enqueue(builder.build(), new Callback<String>(){
                @Override
                public void onSuccess(String result) {
                    if (callback != null) {
                        callback.onSuccess(result);
                    }
                }

                @Override
                public void onError(int code, String message, Throwable err) {
                    // The tag stays ENDED with no token, so when the handler replays this call,
                    // report sees an empty token and starts a new handshake.
                    if (code == ErrorCode.TOKEN_INVALID.getCode()) {
                        accessTokens.remove(tag);
                        // 添加
                        handler.enqueue(new PendingReport(appConfig, payload, tag, callback));
                    }else {
                        if (callback != null) {
                            callback.onError(err);
                        }
                    }
                }
            });
        }
    }

    public void requestAccessToken(final String tag) {
        HashMap<String, Object> shakeParams = buildShakeParams(tag);
        Request.RequestBuilder builder = new Request.RequestBuilder();
        String url = ApiEndpoints.getBaseUrl().concat("/report/v1/shake");
        builder.setUrl(url);
        builder.post(RequestBody.createJson(shakeParams));
        HttpExecutor.enqueue(builder.build(), new Callback<String>(){
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject json = new JSONObject(result);
                    JSONObject data = json.getJSONObject("data");
                    String accessToken = data.getString("accessToken");
                    tokenStates.put(tag, TokenState.ENDED);
                    accessTokens.put(tag, accessToken);
                    // The token and state are stored before this message, so replays see the
                    // token. Message 0 starts polling only when it is not already running.
                    handler.sendEmptyMessage(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    failPending(tag, e);
                }
            }

            @Override
            public void onError(int code, String message, Throwable err) {
                failPending(tag, err);
            }
        });
    }

    /**
     * A failed handshake fails the tag's waiting reports; the next report asks for a token again.
     */
    private void failPending(String tag, Throwable err) {
        tokenStates.remove(tag);
        handler.failByTag(tag, err);
    }
}
