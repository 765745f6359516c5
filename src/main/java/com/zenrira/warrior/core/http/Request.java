/*
 * Holds a fixed description of one HTTP call plus a mutable disposed flag that HttpExecutor and
 * callers share to stop delivery. RequestBuilder collects the URL, method, headers, body, tag,
 * accepted envelope codes and listener; build copies them into a Request after checking that a URL
 * was set.
 */
package com.zenrira.warrior.core.http;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;

import listener.RequestListener;

public final class Request implements Disposable{
    public final                    String            url;
    public final                    String            method;
    public final                    Map<String,String>     headers;
    public final                    RequestBody       body;
    public final                    Object            tag;
    public final                    HashSet<Integer>  codes;
    /**
     * dispose only ever sets this to true; once true, HttpExecutor skips the callback for this
     * request.
     */
    public                          boolean           disposed=false;
    public final                    RequestListener   listener;


    public Request(RequestBuilder builder) {
        this.url = builder.url;
        this.method=builder.method;
        // headers and codes are the builder's own objects, not copies, so changing them on the
        // builder after build also changes this request.
        this.headers= builder.headers;
        this.body = builder.body;
        this.tag = builder.tag;
        this.codes=builder.codes;
        this.disposed=false;
        this.listener=builder.listener;
    }

    @Override
    public void dispose() {
        this.disposed=true;
    }

    @Override
    public String toString() {
        return "Request{" +
                "url='" + url + '\'' +
                ", method='" + method + '\'' +
                ", headers=" + headers +
                ", body=" + body +
                ", tag=" + tag +
                ", isDispose="+disposed+
                '}';
    }

    public static class RequestBuilder {
        public String                    url;
        public String                    method="GET";
        public Map<String,String>        headers=new HashMap<>();
        public RequestBody               body;
        public Object                    tag;
        public HashSet<Integer>          codes;
        public RequestListener           listener;

        public RequestBuilder(RequestListener listener) {
            codes=new HashSet<>();
            // Code 1 is accepted by default; callers can add more to codes before build so
            // HttpExecutor accepts other envelope codes.
            codes.add(1);
            this.listener=listener;
        }

        public RequestBuilder() {
            this(null);
        }

        public RequestBuilder post(RequestBody requestBody) {
            return setMethod("POST",requestBody);
        }

        public RequestBuilder setMethod(String method, RequestBody body) {
            if(method.equals("POST")) {
                // A POST needs a body because HttpUtils writes it after connecting; other methods
                // may pass null.
                Objects.requireNonNull(body, "body is not null");
            }
            this.method=method;
            this.body=body;
            return this;
        }

        public Request build() {
            if(url==null) {
                // A builder with no URL fails here rather than later when the connection is
                // opened.
                throw new IllegalStateException("url == null");
            }

            return new Request(this);
        }

        public RequestBuilder get() {
            // Switching to GET also drops any body set earlier.
            return setMethod("GET",null);
        }

        public RequestBuilder setUrl(String url) {
            Objects.requireNonNull(url, "url == null");
            this.url=url;
            return this;
        }
    }
}
