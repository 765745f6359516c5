/*
 * Stand-in for the report API server (app.endpoint.ApiEndpoints): the token handshake
 * (/report/v1/shake) and the signed events (/report/v1/event), checked as ReportManager and
 * EventPayload build them; each accepted event is kept and printed as one line.
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class ReportApi {
    final List<String> events = new ArrayList<>();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    /** POST {appKey, nonce, sig, timestamp}: appKey = md5(timestamp)[0,16), sig = md5(nonce + md5(timestamp)[15,)). */
    void shake(HttpExchange exchange) throws IOException {
        try {
            JSONObject body = "POST".equals(exchange.getRequestMethod())
                    ? new JSONObject(StubServers.readBody(exchange)) : new JSONObject();
            String timestamp = body.optString("timestamp");
            String tempSign = StubServers.md5(timestamp);
            JSONObject reply = new JSONObject();
            if (timestamp.isEmpty() || !tempSign.substring(0, 16).equals(body.optString("appKey"))) {
                reply.put("code", -1001).put("msg", "appKey invalid");
            } else if (!StubServers.md5(body.optString("nonce") + tempSign.substring(15)).equals(body.optString("sig"))) {
                reply.put("code", -1002).put("msg", "sig invalid");
            } else {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                reply.put("code", 1).put("data", new JSONObject().put("accessToken", token));
            }
            StubServers.sendJson(exchange, reply.toString());
        } catch (JSONException e) {
            StubServers.sendJson(exchange, "{\"code\":-1000,\"msg\":\"bad json\"}");
        }
    }

    /** POST ?accessToken=…, body an EventPayload; signed unless its scope is "0". */
    void event(HttpExchange exchange) throws IOException {
        String token = StubServers.query(exchange).get("accessToken");
        try {
            if (token == null || !tokens.contains(token)) {
                StubServers.sendJson(exchange, "{\"code\":-1003,\"msg\":\"accessToken invalid\"}");
                return;
            }
            JSONObject body = new JSONObject(StubServers.readBody(exchange));
            JSONObject data = body.optJSONObject("eventData");
            if (!"0".equals(body.optString("scope")) && !signOf(token, body, data).equals(body.optString("sig"))) {
                StubServers.sendJson(exchange, "{\"code\":-1002,\"msg\":\"sig invalid\"}");
                return;
            }
            String line = body.optString("eventType") + " " + (data == null ? "{}" : data.toString());
            synchronized (events) {
                events.add(line);
            }
            System.out.println(line);
            StubServers.sendJson(exchange, "{\"code\":1,\"msg\":\"ok\"}");
        } catch (JSONException e) {
            StubServers.sendJson(exchange, "{\"code\":-1000,\"msg\":\"bad json\"}");
        }
    }

    /** md5(token + sessionId + [userId] + eventType + the eventData entries sorted by key as k=v joined by &). */
    private static String signOf(String token, JSONObject body, JSONObject data) throws JSONException {
        StringBuilder src = new StringBuilder(token).append(body.opt("sessionId"));
        if (body.opt("userId") != null) {
            src.append(body.opt("userId"));
        }
        src.append(body.opt("eventType"));
        List<String> keys = new ArrayList<>();
        if (data != null) {
            data.keys().forEachRemaining(keys::add);
        }
        Collections.sort(keys);
        for (int i = 0; i < keys.size(); i++) {
            src.append(i > 0 ? "&" : "").append(keys.get(i)).append('=').append(data.get(keys.get(i)));
        }
        return StubServers.md5(src.toString());
    }
}
