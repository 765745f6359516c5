/*
 * Sends playback events for one VideoPlayerImpl: start, pause or stop, seek, speed, error and
 * periodic heartbeats. Each event builds a parameter map from the player's media id, its current
 * definition info and the last reported speed, wraps it in an event payload tagged with the tenant
 * id, and fires the request asynchronously. A one-second timer counts seconds of playback in
 * pendingHeartbeats and flushes them once more than heartbeatInterval has passed since
 * lastReportTime; pause and stop reports also flush. The timer thread, request callbacks and
 * caller threads all read and write pendingHeartbeats, lastReportTime and speed.
 */
package video.player;

import request.ResultCallback;

import media.model.VideoInfo;

import config.AppConfig;
import app.log.VideoSdkLog;
import app.report.ReportRequest;
import app.report.VodEventFactory;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计上报
 */
public class PlaybackReporter {
    private static final String TAG = "PlaybackReporter";
    private final String userId;
    private final VideoPlayerImpl player;
    private String tenantId;
    private float speed = 1.0f;
    /**
     * Ticks counted since the last flush, one per timer second in which the player was playing; a
     * failed send adds its batch back.
     */
    private int pendingHeartbeats = 0;
    private long lastReportTime = 0;
    /**
     * Milliseconds; a flush happens on the first tick after more than 30 000 ms since
     * lastReportTime.
     */
    private int heartbeatInterval = 30 * 1000;
    private boolean lastHeartbeatOk = true;
    private Timer heartbeatTimer;

    public PlaybackReporter(VideoPlayerImpl player, String tenantId, String userId) {
        this.player = player;
        this.tenantId = tenantId;
        this.userId = userId;
    }

    /**
     * Speed is sent as a string such as "1.5"; videoId, resolution and playURL are added only when
     * the player has info for its current definition.
     */
    private HashMap<String, Object> buildParams() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("mediaId", this.player.getMediaId());
        VideoInfo info = player.getCurrentDefinitionInfo();
        if (info != null) {
            params.put("videoId", info.getVideoId());
            params.put("resolution", info.getResolution());
            params.put("playURL", info.getPlayURL());
        }
        params.put("speed", "" + this.speed);
        return params;
    }

    private void sendHeartbeat() {
        // Set even when nothing is pending, so the 30-second window restarts on every call,
        // including the flushes from pause and stop.
        this.lastReportTime = System.currentTimeMillis();
        if (pendingHeartbeats <= 0) {
            return;
        }
        final HashMap<String, Object> params = buildParams();
        params.put("heartbeat", pendingHeartbeats);
        VideoSdkLog.logInfo(TAG, "heartbeat " + params);
        // The count is captured before clearing so the failure callback adds back exactly this
        // batch while keeping ticks counted meanwhile. Example: 31 are sent, 4 new ticks arrive,
        // the send fails, and pending becomes 35.
        final int heartbeatCount = pendingHeartbeats;
        pendingHeartbeats = 0;
        ReportRequest.RequestBuilder builder = new ReportRequest.RequestBuilder();
        builder.setPayload(VodEventFactory.vodPlayerHeartbeat(userId, params));
        builder.setTag(tenantId);
        builder.setAppConfig(AppConfig.ERROR);
        builder.build().execute(new ResultCallback<Object>() {
            @Override
            public void onError(Throwable e) {
                // 上报失败时把未上报的心跳计数加回去
                pendingHeartbeats += heartbeatCount;
            }

            @Override
            public void onSuccess(String s) {
                lastHeartbeatOk = true;
            }
        });
    }

    public void reportSpeed(float speed) {
        this.speed = speed;
        final HashMap<String, Object> params = buildParams();
        VideoSdkLog.logInfo(TAG, "setSpeed " + params);
        ReportRequest.RequestBuilder builder = new ReportRequest.RequestBuilder();
        builder.setPayload(VodEventFactory.vodPlayerSpeed(this.userId, params));
        builder.setTag(tenantId);
        builder.setAppConfig(AppConfig.ERROR);
        builder.build().execute(null);
    }

    /**
     * Positions go from milliseconds to whole seconds by integer division: a current position of
     * 65 432 and a target of 120 999 report "65" and "120". It must run before the player seeks so
     * startPosition is the pre-seek point.
     */
    public void reportSeek(int pos) {
        HashMap<String, Object> params = buildParams();
        params.put("startPosition", "" + player.getCurrentPosition() / 1000);
        params.put("endPosition", "" + pos / 1000);
        VideoSdkLog.logInfo(TAG, "seek " + params);
        ReportRequest.RequestBuilder builder = new ReportRequest.RequestBuilder();
        builder.setPayload(VodEventFactory.vodPlayerMove(this.userId, params));
        builder.setTag(tenantId);
        builder.setAppConfig(AppConfig.ERROR);
        builder.build().execute(null);
    }


    public void reportError(int errorCode, String errMsg) {
        VideoSdkLog.logInfo(TAG, "setSpeed " + errMsg);
        // putOpt skips a null value, so a null errMsg leaves only errorCode in the JSON, which is
        // then sent as the errorMsg parameter string.
        JSONObject object = new JSONObject();
        try {
            object.putOpt("errorCode", errorCode);
            object.putOpt("errorMsg", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HashMap<String, Object> params = buildParams();
        params.put("mediaId", this.player.getMediaId());
        params.put("errorMsg", object.toString());
        ReportRequest.RequestBuilder builder = new ReportRequest.RequestBuilder();
        builder.setPayload(VodEventFactory.studyWatchVideoError(this.userId, params));
        builder.setTag(tenantId);
        builder.setAppConfig(AppConfig.ERROR);
        builder.build().execute(null);
    }

    /**
     * With checkPlaying true the pause event is sent only while the player is playing; false sends
     * it regardless, as on completion. The heartbeat flush runs in both cases.
     */
    public void reportPause(boolean checkPlaying) {
        if (!checkPlaying || player.isPlaying()) {
            final HashMap<String, Object> params = buildParams();
            VideoSdkLog.logInfo(TAG, "pause " + params);
            ReportRequest.RequestBuilder builder = new ReportRequest.RequestBuilder();
            builder.setPayload(VodEventFactory.vodPlayerPause(this.userId, params));
            builder.setTag(tenantId);
            builder.setAppConfig(AppConfig.ERROR);
            builder.build().execute(null);
        }
        sendHeartbeat();
    }

    /**
     * Does nothing while a timer exists. Ticks start after one second and repeat every second;
     * lastReportTime is set here, so the first flush comes about 30 seconds later, typically on
     * the 31st tick.
     */
    public void startHeartbeat() {
        if (heartbeatTimer != null) {
            return;
        }
        heartbeatTimer = new Timer();
        lastReportTime = System.currentTimeMillis();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (player.isPlaying()) {
                    pendingHeartbeats++;
                    // While lastHeartbeatOk is false, playback is paused through pausePlayback,
                    // which sends no pause report.
                    if (!lastHeartbeatOk) {
                        player.pausePlayback();
                    }
                }
                if (System.currentTimeMillis() - lastReportTime > heartbeatInterval) {
                    sendHeartbeat();
                }
            }
        };
        heartbeatTimer.schedule(task, 1000, 1000);
    }

    /**
     * The timer is cancelled before the final stop report, whose own heartbeat flush sends
     * whatever is still pending.
     */
    public void stopHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        reportStop();
    }

    public void reportStop() {
        reportPause(true);
    }

    public void resetSpeed() {
        this.speed = 1.0f;
    }

    /**
     * Returns early when already playing, so only a start from a non-playing state is reported;
     * callers must call it before starting the underlying player.
     */
    public void reportStart() {
        if (player.isPlaying()) {
            return;
        }
        final HashMap<String, Object> params = buildParams();
        VideoSdkLog.logInfo(TAG, "start " + params);
        ReportRequest.RequestBuilder builder = new ReportRequest.RequestBuilder();
        builder.setPayload(VodEventFactory.vodPlayerStart(this.userId, params));
        builder.setTag(tenantId);
        builder.setAppConfig(AppConfig.ERROR);
        builder.build().execute(null);
    }
}
