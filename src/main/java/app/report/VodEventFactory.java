/*
 * Provides one named constructor per video-on-demand event. Each passes its fixed event type, the
 * business "vod" and a fixed scope to createEvent, along with the caller's userId and data. The
 * download-completed and heartbeat events use scope 1, so EventPayload.sign adds a signature to
 * them. The other six use scope 0 and go out unsigned.
 */
package app.report;

import java.util.HashMap;

public class VodEventFactory extends EventFactory {
    public static EventPayload vodDownloadAdd(String userId, HashMap<String, Object> vodDownloadAdd) {
        // Scope 0 leaves this payload unsigned when it is sent.
        return createEvent("vod_download_add",
                userId, "vod", 0, vodDownloadAdd);
    }

    public static EventPayload vodDownloadCompleted(String userId, HashMap<String, Object> vodDownloadCompleted) {
        // Scope 1 makes this payload signed when it is sent.
        return createEvent("vod_download_completed",
                userId, "vod", 1, vodDownloadCompleted);
    }

    public static EventPayload studyWatchVideoError(String userId, HashMap<String, Object> studyWatchVideoError) {
        return createEvent("study_watch_video_error",
                userId, "vod", 0, studyWatchVideoError);
    }

    public static EventPayload vodPlayerPause(String userId, HashMap<String, Object> vodPlayerPause) {
        return createEvent("vod_player_pause",
                userId, "vod", 0, vodPlayerPause);
    }

    public static EventPayload vodPlayerMove(String userId, HashMap<String, Object> vodPlayerMove) {
        return createEvent("vod_player_move",
                userId, "vod", 0, vodPlayerMove);
    }

    public static EventPayload vodPlayerSpeed(String userId, HashMap<String, Object> vodPlayerSpeed) {
        return createEvent("vod_player_speed",
                userId, "vod", 0, vodPlayerSpeed);
    }

    public static EventPayload vodPlayerStart(String userId, HashMap<String, Object> vodPlayerStart) {
        return createEvent("vod_player_start",
                userId, "vod", 0, vodPlayerStart);
    }

    public static EventPayload vodPlayerHeartbeat(String userId, HashMap<String, Object> vodPlayerHeartbeat) {
        // Scope 1 makes this payload signed when it is sent.
        return createEvent("vod_player_heartbeat",
                userId, "vod", 1, vodPlayerHeartbeat);
    }

}
