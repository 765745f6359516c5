/*
 * Holds one report event as a flat map of named parameters and turns it into the body that gets
 * posted. PayloadBuilder collects the fields, and build writes them into the map through
 * getParams, storing scope as a string and leaving out an empty userId. sign then adds an MD5
 * "sig" entry computed by buildSignSource, unless the scope is "0". It returns the payload's own
 * map rather than a copy.
 */
package app.report;

import android.text.TextUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import util.Md5Util;

public class EventPayload {
    private HashMap<String, Object> params;

    public EventPayload() {
        params = new HashMap<>();
    }

    /**
     * Concatenates, with no separators, the access token, session id, userId when present and
     * event type, then the event data as key=value pairs sorted by key and joined with "&". For
     * example, token "t", session "s", no userId, type "e" and data {b=2, a=1} give "tsea=1&b=2".
     * A null session id or event type is appended as the text "null". eventData must be a non-null
     * map, because TreeMap.putAll rejects null.
     */
    private String buildSignSource(String accessToken) {
        StringBuilder builder = new StringBuilder();
        Object userId = params.get("userId");
        builder.append(accessToken);
        builder.append(params.get("sessionId"));
        if(userId != null){
            builder.append(userId);
        }
        builder.append(params.get("eventType"));
        TreeMap<String, Object> dataMap = new TreeMap<>(new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareTo(rhs);
            }
        });
        Map<String,Object> map = (Map<String,Object>)params.get("eventData");
        dataMap.putAll(map);
        Set<Map.Entry<String, Object>> set = dataMap.entrySet();
        Iterator<Map.Entry<String, Object>> iterator = set.iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Object> entry = iterator.next();
            // Values are appended through their toString, so a nested map or list is signed in its
            // default string form.
            builder.append(entry.getKey())
                    .append("=")
                    .append(entry.getValue());
            if (iterator.hasNext()) {
                builder.append("&");
            }
        }
        return builder.toString();
    }
    /**
     * @return the params
     */
    public static HashMap getParams(EventPayload target) {
        return target.params;
    }

    /**
     * Signs only when the stored scope string differs from "0". Because build stores
     * String.valueOf(scope), scope 1 gets a sig and scope 0 does not. Calling this again
     * recomputes and overwrites sig, which is not itself part of the signed text.
     */
    public HashMap<String, Object> sign(String accessToken){
        // scope 为 0 时不签名
        if(!"0".equals(params.get("scope"))) {
            String src = buildSignSource(accessToken);
            String sig = Md5Util.md5(src);
            params.put("sig", sig);
        }
        return params;
    }

/**
     * To generate EventPayload
     */
    public static class PayloadBuilder{
        /**
         * Unset fields default to null for the ids, business, type and data, to an empty string
         * for the device fields, and to 0 for scope, which means unsigned.
         */
        private String sessionId = null;
        /** 业务 */
        private String business = null;
        /** 事件类型 */
        private String eventType = null;
        /** 事件业务数据 */
        private HashMap<String, Object> eventData = null;
        private String userId= null;
        private String os = "";
        private String osVersion = "";
        private String appVersion = "";
        private String networkType = "";
        private int scope;
        public PayloadBuilder(){
        }
        public PayloadBuilder setSessionId(final String sessionId){
            this.sessionId = sessionId;
            return this;
        }

        /**
         * @param userId the userId to set
         */
        public PayloadBuilder setUserId(String userId) {
            this.userId = userId;
            return this;
        }
        /**
         * @param os the os to set
         */
        public PayloadBuilder setOs(String os) {
            this.os = os;
            return this;
        }
        /**
         * @param osVersion the osVersion to set
         */
        public PayloadBuilder setOsVersion(String osVersion) {
            this.osVersion = osVersion;
            return this;
        }

        public PayloadBuilder setBusiness(String business) {
            this.business = business;
            return this;
        }
        public PayloadBuilder setEventType(String eventType) {
            this.eventType = eventType;
            return this;
        }

        public PayloadBuilder setNetworkType(String networkType) {
            this.networkType = networkType;
            return this;
        }

        /**
         * @param appVersion the appVersion to set
         */
        public PayloadBuilder setAppVersion(String appVersion) {
            this.appVersion = appVersion;
            return this;
        }

        public PayloadBuilder setEventData(HashMap<String, Object> eventData) {
            this.eventData = eventData;
            return this;
        }

        /**
         * @param scope the scope to set
         */
        public PayloadBuilder setScope(int scope) {
            this.scope = scope;
            return this;
        }
        /**
         * Each call creates a new payload and map, so one builder can produce several payloads.
         * eventData is stored by reference, so later changes to the caller's map show up in the
         * payload and its signature.
         */
        public EventPayload build(){
            EventPayload target = new EventPayload();
            getParams(target).put("sessionId", this.sessionId);
            // An empty or null userId is omitted, which also drops it from the signed text.
            if(!TextUtils.isEmpty(this.userId)){
                getParams(target).put("userId", this.userId);
            }
            getParams(target).put("os", this.os);
            getParams(target).put("osVersion", this.osVersion);
            getParams(target).put("appVersion", this.appVersion);
            getParams(target).put("sdkVersion", "1.2.1");
            getParams(target).put("networkType", this.networkType);
            getParams(target).put("business", this.business);
            getParams(target).put("scope", String.valueOf(this.scope));
            getParams(target).put("eventType", this.eventType);
            getParams(target).put("eventData", this.eventData);

            return target;
        }

    }
}
