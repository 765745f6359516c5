/*
 * Represents a POST payload as a content type plus a writer that HttpUtils streams to the
 * connection. create wraps fixed bytes; createJson converts a map, nested maps included, to a JSON
 * object and encodes it as UTF-8.
 */
package com.zenrira.warrior.core.http;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RequestBody {

    public abstract String getContentType();

    public abstract void writeTo(OutputStream outputStream) throws IOException ;

    /**
     * 构建RequestBody
     */
    public static RequestBody create(final String contentType, final byte[] content) {
       return new RequestBody() {

            @Override
            public String getContentType() {
                return contentType;
            }

            @Override
            public void writeTo(OutputStream outputStream) throws IOException {
                // The same byte array is written on every call, so a body can be sent more than
                // once.
                outputStream.write(content);
            }

            @Override
            public String toString() {
                return "RequestBody{" +
                        "contentType='" + contentType + '\'' +
                        ", content='" + new String(content) + '\'' +
                        '}';
            }
        };
    }

    public static RequestBody createJson(HashMap<String, Object> params) {
        final JSONObject body=toJson(params);
        final String content=body.toString();
        return RequestBody.create("application/json;charset=UTF-8",content.getBytes(Charset.forName("UTF-8")));
    }

    private static JSONObject toJson(HashMap<String, Object> params) {
        JSONObject result=new JSONObject();
        try {
            Set<Map.Entry<String,Object>> entries=params.entrySet();
            for (Map.Entry<String,Object> entry:entries){
                Object value = entry.getValue();
                // Nested maps become nested JSON objects, so {a={b=2}} gives {"a":{"b":2}}; other
                // values go to putOpt as they are.
                if (value instanceof Map){
                value=toJson((HashMap<String, Object>) value);
                }
                // putOpt skips an entry whose key or value is null.
                result.putOpt(entry.getKey(),value);
            }
            return result;
        } catch (JSONException e) {
            // Any JSON error discards the whole map and an empty object is sent instead.
            e.printStackTrace();
            return new JSONObject();
        }
    }
}
