/*
 * Thin wrappers over util.Logger at info, warn and error level. Each prefixes the event to form
 * the tag, so event play gives the tag videoSdk:play.
 */
package app.log;

import util.Logger;

/**
 * 日志打印的toolkit
 */
public class VideoSdkLog {
    public static void logInfo(String event, String message) {
        Logger.info(tag(event), message);
    }

    public static void logWarn(String event, String message) {
        Logger.warn(tag(event), message);
    }

    private static String tag(String event) {
        return "videoSdk:" + event;
    }

    public static void logError(String event, String message) {
        Logger.error(tag(event), message);
    }
}
