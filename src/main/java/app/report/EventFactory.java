/*
 * Builds EventPayload instances for the reporting code. createEvent fills in the device fields
 * itself. It fixes the OS to "android" and reads the OS release, app version and network type
 * through DeviceUtil with the CoreSdk context. It then hands everything to buildEvent, which
 * copies each argument into a PayloadBuilder and builds the payload. Every event created through
 * createEvent shares the one session id returned by generateSessionId.
 */
package app.report;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.UUID;

import com.zenrira.warrior.core.CoreSdk;
import util.DeviceUtil;

public abstract class EventFactory {

    /**
     * Process-wide session id, empty until the first generateSessionId call and never reset
     * afterwards.
     */
    private static String sessionId;

    public static EventPayload buildEvent(String sessionId,
                                          String userId,
                                          String business,
                                          int scope,
                                          String os,
                                          String osVersion,
                                          String appVersion,
                                          String networkType,
                                          String eventType,
                                          HashMap<String, Object> eventData) {
        EventPayload.PayloadBuilder builder = new EventPayload.PayloadBuilder();
        builder.setSessionId(sessionId);
        builder.setUserId(userId);
        builder.setOs(os);
        builder.setOsVersion(osVersion);
        builder.setAppVersion(appVersion);
        builder.setNetworkType(networkType);
        builder.setBusiness(business);
        builder.setScope(scope);
        builder.setEventType(eventType);
        builder.setEventData(eventData);
        return builder.build();
    }

    public static EventPayload createEvent(String eventType, String userId,
                                           String business, int scope,
                                           HashMap<String, Object> eventData) {
        return EventFactory.buildEvent(generateSessionId(), userId, business, scope,
                "android", android.os.Build.VERSION.RELEASE, DeviceUtil.getAppVersion(CoreSdk.getContext()),
                DeviceUtil.getNetworkType(CoreSdk.getContext()),
                eventType, eventData);
    }

    /**
     * 生成sessionId
     */
    public static String generateSessionId(){
        // Created lazily on first use, so every later call returns the same value: a random UUID
        // with its four dashes removed, which leaves 32 hex characters.
        if(TextUtils.isEmpty(sessionId)){
            sessionId = UUID.randomUUID().toString().replaceAll("-", "");
        }
        return sessionId;
    }
}
