/*
 * Wraps an Android MediaPlayer and adds media lookup by id, local-file playback through a proxy,
 * definition switching, speed changes and event reporting. Online playback runs prepareByMediaId,
 * then prepare, which fetches media details asynchronously; on success applyMediaInfo builds the
 * definition map, picks a definition, sets the data source and calls prepareAsync. Local playback
 * runs prepareLocal, which builds a one-entry map and points the player at the proxied file URL,
 * then prepare, which only calls prepareAsync. The prepared flag gates seeking, pausing, starting
 * and position queries, and a PlaybackReporter reads the media id and current definition info back
 * from this object.
 */
package video.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import app.config.MediaDetailClient;
import app.model.VideoDefinition;
import app.play.error.ErrorCode;
import app.play.error.PlayException;

import com.zenrira.warrior.core.CoreSdk;
import com.zenrira.warrior.core.http.Callback;

import media.db.MediaInfoDbManager;
import exception.SdkException;
import media.model.MediaInfo;
import media.model.VideoInfo;
import proxy.LocalProxyServer;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 播放器实现类
 */
public class VideoPlayerImpl implements VideoPlayer {

    /** 在线播放（通过 mediaId 获取播放数据） */
    private static final int PLAY_TYPE_ONLINE = 1;
    /** 本地文件播放（经本地代理） */
    private static final int PLAY_TYPE_LOCAL = 2;
    /** 未设置播放数据 */
    private static final int PLAY_TYPE_NONE = 3;

    /**
     * True only between the prepared callback and the next startPreparing, reset, release or
     * player error; while false, seekTo, pause, start and stop do nothing and isPlaying and the
     * position getters return false or 0.
     */
    private boolean prepared;
    /**
     * Set while a media-detail request from prepare is outstanding; the fetch callbacks act only
     * while it is true, and release clears it so a late response is dropped.
     */
    private boolean preparing = false;
    private final MediaPlayer mediaPlayer;
    private VideoPlayer.PlayerErrorListener errorListener;
    private String mediaId;
    /**
     * Null until a source is loaded and after release; then getCurrentDefinitionInfo returns null
     * and getAvailableDefinitions an empty list.
     */
    private HashMap<VideoDefinition, VideoInfo> definitions;
    private VideoDefinition defaultDefinition = VideoDefinition.LUD;
    private VideoDefinition currentDefinition = defaultDefinition;
    private Map<String, String> headers;
    /**
     * Non-zero only while a failed speed change waits for re-preparation; dispatchPrepared treats
     * a non-zero value as that signal and clears it.
     */
    private float speed;
    private MediaDetailClient mediaFetcher;
    private WeakReference<Context> contextRef;
    private int playType = PLAY_TYPE_NONE;
    /**
     * Position in milliseconds to restore after that re-preparation; -1 means none.
     */
    private int resumePosition;
    private final PlaybackReporter reporter;
    /**
     * Created on the first prepareLocal and reused; getUri(true) depends on it.
     */
    private LocalProxyServer proxyServer;

    /**
     * An empty token or tenant id fails with SdkException before any MediaPlayer is created. The
     * token is set through a static call on MediaDetailClient, so it is not kept per instance.
     */
    public VideoPlayerImpl(String token, String tenantId, String userId) {
        if (TextUtils.isEmpty(token) || TextUtils.isEmpty(tenantId)) {
            throw new SdkException(ErrorCode.TOKEN_INVALID, "初始化参数异常 accessToken:" + token + ", tenantId:" + tenantId
                    + ", userId:" + userId);
        }
        this.mediaPlayer = new MediaPlayer();
        MediaDetailClient.setAccessToken(token);
        this.mediaFetcher = new MediaDetailClient();
        this.reporter = new PlaybackReporter(this, tenantId, userId);
    }

    /**
     * Negative when left has the lower code, so sorting with it puts lower codes first.
     */
    private static int compareDefinition(VideoDefinition left, VideoDefinition right) {
        return left.getCode() - right.getCode();
    }

    /**
     * Throws PlayException when the current definition has no entry. With toProxy the play URL is
     * rewritten through the local proxy, which must then exist; online sources pass false.
     */
    private Uri getUri(boolean toProxy) throws PlayException {
        VideoInfo videoInfo = definitions.get(currentDefinition);
        if (videoInfo == null) {
            throw new PlayException(ErrorCode.PLAY_ERROR, "清晰度列表中不存在" + currentDefinition + "清晰度的视频信息", null);
        }
        String url = videoInfo.getPlayURL();
        if (toProxy) {
            url = proxyServer.getProxyUrl(url);
        }
        return Uri.parse(url);
    }

    /**
     * Returns null, not an empty map, for a null or empty list, and applyMediaInfo treats null as
     * having no definitions. Two entries with the same resolution key keep the later one.
     */
    private HashMap<VideoDefinition, VideoInfo> buildDefinitionMap(List<VideoInfo> definitionList) {
        HashMap<VideoDefinition, VideoInfo> map = null;
        if (definitionList != null && !definitionList.isEmpty()) {
            map = new HashMap<>();
            for (VideoInfo info : definitionList) {
                VideoDefinition definition = VideoDefinition.fromKey(info.getResolution());
                map.put(definition, info);
            }
        }
        return map;
    }

    /**
     * Prefers defaultDefinition; when the map lacks it, takes the first key in HashMap iteration
     * order, which does not follow the definition codes.
     */
    private void selectDefaultDefinition() throws PlayException {
        if (definitions == null || definitions.isEmpty()) {
            throw new PlayException(ErrorCode.PLAY_ERROR, "清晰度列表为空", null);
        }
        VideoDefinition target = defaultDefinition;
        if (definitions.get(target) == null) {
            Iterator<VideoDefinition> it = definitions.keySet().iterator();
            if (it.hasNext()) {
                target = it.next();
            } else {
                return;
            }
        }
        currentDefinition = target;
    }

    private void setDataSourceWithHeaders(Context c, Uri uri, Map<String, String> headers)
            throws IOException {
        try {
            // Each new source resets the reporter's speed to 1.0. The reflective
            // setDataSource(String, Map) call is tried first, and any exception from it, a missing
            // method included, falls back to the public Context, Uri and headers overload.
            reporter.resetSpeed();
            // 通过反射调用 setDataSource(String, Map)，失败时回退到公开接口
            Class<?> clazz = mediaPlayer.getClass();
            Method method = clazz.getMethod("setDataSource", String.class, Map.class);
            method.setAccessible(true);
            method.invoke(mediaPlayer, uri.toString(), headers);
        } catch (Exception e) {
            mediaPlayer.setDataSource(c, uri, headers);
        }
    }


    /**
     * Clears prepared and reports the what and extra codes before the listener runs. The
     * listener's result, or false without one, goes back to MediaPlayer, where false leads it on
     * to the completion listener.
     */
    private boolean dispatchError(ErrorListener listener, final MediaPlayer mp, final int what,
                                  final int extra) {
        boolean handled = false;
        prepared = false;
        reporter.reportError(ErrorCode.PLAY_ERROR.getCode(), "what:" + what + ", extra:" + extra);
        if (listener != null) {
            handled = listener.onError(this, what, extra);
        }
        return handled;
    }

    private boolean dispatchInfo(VideoPlayer.InfoListener listener, final MediaPlayer mp,
                                 final int what,
                                 final int extra) {
        boolean consumed = false;
        if (listener != null) {
            consumed = listener.onInfo(this, what, extra);
        }
        return consumed;
    }

    private void dispatchBuffering(final BufferingListener listener, final MediaPlayer mp,
                                   int percent) {
        if (listener != null) {
            listener.onBufferingUpdate(this, percent);
        }
    }

    private void dispatchVideoSize(final VideoSizeListener listener, final MediaPlayer mp, int w,
                                   int h) {
        if (listener != null) {
            listener.onVideoSizeChanged(this, w, h);
        }
    }

    /**
     * A non-zero speed marks recovery from a failed setSpeed: the speed is applied and reported,
     * which also restores the reporter's speed that setDataSourceWithHeaders reset, and is cleared
     * even if applying failed; the saved position is sought, playback starts, and the caller's
     * listener is not told. Otherwise the listener gets the usual prepared callback.
     */
    private void dispatchPrepared(final PreparedListener listener, final MediaPlayer mp) {
        this.prepared = true;
        // 倍速切换失败后重新准备的情况：恢复倍速和播放位置
        if (this.speed != 0) {
            try {
                if (this.isSpeedSupported()) {
                    PlaybackParams params = mediaPlayer.getPlaybackParams();
                    params.setSpeed(speed);
                    mediaPlayer.setPlaybackParams(params);
                    this.reporter.reportSpeed(speed);
                }
            } catch (Exception ex) {
            }
            this.speed = 0f;
            if (resumePosition != -1) {
                mediaPlayer.seekTo(resumePosition);
                mediaPlayer.start();
                resumePosition = -1;
            }
        } else if (listener != null) {
            listener.onPrepared(this);
        }
    }

    private void dispatchCompletion(final CompletionListener listener, final MediaPlayer mp) {
        // reportPause(false) is used because the player has already stopped playing at completion,
        // so a playing check would skip the pause event; the heartbeat count is flushed too.
        this.reporter.reportPause(false);
        if (listener != null) {
            listener.onCompletion(this);
        }
    }

    /**
     * Caller headers are copied first, so a User-Agent among them is replaced. The agent comes
     * from the http.agent property or, when that is empty, from the Android release and device
     * model; characters outside printable ASCII 32 to 126 are percent-encoded one at a time before
     * the fixed SDK suffix is appended.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        if (this.headers != null) {
            headers.putAll(this.headers);
        }
        String originalUA = System.getProperty("http.agent");
        if (TextUtils.isEmpty(originalUA)) {
            originalUA = "(Android " + Build.VERSION.RELEASE
                    + ";" + Build.MODEL + ")";
        }
        StringBuffer sb = new StringBuffer();
        for (char c : originalUA.toCharArray()) {
            if (c > 31 && c < 127) {
                sb.append(c);
            } else {
                sb.append(URLEncoder.encode(String.valueOf(c)));
            }
        }
        String customUA = sb.append(" BSYSdk/").append("1.2.1").toString();
        headers.put("User-Agent", customUA);
        return headers;
    }

    /**
     * Preparation is asynchronous; prepared becomes true only when the prepared callback reaches
     * dispatchPrepared.
     */
    private void startPreparing() {
        this.prepared = false;
        this.mediaPlayer.prepareAsync();
    }

    @Override
    public void seekTo(int msec) {
        if (!prepared) {
            return;
        }
        mediaPlayer.seekTo(msec);
    }

    @Override
    public int getVideoHeight() {
        return mediaPlayer.getVideoHeight();
    }

    @Override
    public void setOnPlayerErrorListener(PlayerErrorListener listener) {
        this.errorListener = listener;
    }

    @Override
    public void setDisplay(SurfaceHolder displayHolder) {
        mediaPlayer.setDisplay(displayHolder);
    }

    /**
     * The error is reported even when no listener is set.
     */
    public void notifyError(ErrorCode errorCode, String errorMsg, Throwable cause) {
        if (errorListener != null) {
            PlayException e = new PlayException(errorCode, errorMsg, cause);
            errorListener.onPlayerError(this, e);
        }
        this.reporter.reportError(errorCode.getCode(), errorMsg);
    }

    public VideoInfo getCurrentDefinitionInfo() {
        return definitions == null ? null : definitions.get(currentDefinition);
    }

    public String getMediaId() {
        return mediaId;
    }

    /**
     * Pauses without sending a pause event; the reporter's own timer calls it.
     */
    public void pausePlayback() {
        if (!prepared) {
            return;
        }
        mediaPlayer.pause();
    }

    @Override
    public void pause() {
        if (!prepared) {
            return;
        }
        // Reported before pausing because reportStop sends its event only while isPlaying is still
        // true.
        this.reporter.reportStop();
        mediaPlayer.pause();
    }

    @Override
    public void release() {
        // The stop report comes first, while prepared is still true, so it can see whether
        // playback was running.
        this.reporter.stopHeartbeat();
        this.prepared = false;
        this.playType = PLAY_TYPE_NONE;
        this.preparing = false;
        mediaPlayer.reset();
        // A released MediaPlayer cannot be used again and the field is final, so this instance
        // cannot play after release.
        mediaPlayer.release();
        this.mediaFetcher.cancelRequests();
        this.currentDefinition = defaultDefinition;
        this.definitions = null;
        this.contextRef = null;
        this.headers = null;
        if (proxyServer != null) {
            proxyServer.stop();
        }
    }

    @Override
    public void seekAndReport(int position) {
        if (!prepared) {
            return;
        }
        // Reported before seeking so the event's start position is the position before the jump.
        this.reporter.reportSeek(position);
        mediaPlayer.seekTo(position);
    }

    @Override
    public boolean isPlaying() {
        if (!prepared) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    @Override
    public List<VideoDefinition> getAvailableDefinitions() {
        // Returns a new list sorted by ascending code, empty when no source is loaded.
        ArrayList<VideoDefinition> list = definitions == null ? new ArrayList<>() : new ArrayList<>(definitions.keySet());
        Collections.sort(list, (left, right) -> compareDefinition(left, right));
        return list;
    }

    @Override
    public void setOnInfoListener(InfoListener listener) {
        this.mediaPlayer.setOnInfoListener((mp, what, extra) -> dispatchInfo(listener, mp, what,
                extra));
    }

    @Override
    public void prepareByMediaId(Context context, String id, Map<String, String> headers) {
        this.contextRef = new WeakReference<>(context);
        this.headers = headers;
        this.playType = PLAY_TYPE_ONLINE;
        this.mediaId = id;
        this.currentDefinition = defaultDefinition;
        this.reporter.startHeartbeat();
    }

    @Override
    public int getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return prepared ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public void setAudioSessionId(int sessionId) {
        mediaPlayer.setAudioSessionId(sessionId);
    }

    @Override
    public void setAccessToken(String accessToken) {
        if (!TextUtils.isEmpty(accessToken)) {
            MediaDetailClient.setAccessToken(accessToken);
        }
    }

    @Override
    public void setAudioAttributes(AudioAttributes attributes) {
        mediaPlayer.setAudioAttributes(attributes);
    }

    @Override
    public VideoDefinition getCurrentDefinition() {
        return currentDefinition;
    }

    @Override
    public void prepare() {
        this.mediaFetcher.cancelRequests();
        if (playType == PLAY_TYPE_ONLINE) {
            if (TextUtils.isEmpty(mediaId)) {
                notifyError(ErrorCode.PLAY_ERROR, "播放数据出错，mediaId 不能为空", null);
                return;
            }
            this.preparing = true;
            fetchMediaInfo(mediaId);
        } else {
            startPreparing();
        }
    }

    /**
     * The position is saved before the attempt and cleared on success. On failure the requested
     * speed is kept, the source is rebuilt from the current definition (through the proxy for local
     * playback), and dispatchPrepared restores speed and position.
     */
    @Override
    public void setSpeed(float speed) {
        // PlaybackParams needs API 23 (Android M), so below that the call does nothing.
        if (!isSpeedSupported()) {
            return;
        }
        // When not prepared the requested speed is dropped, not kept for later.
        if (prepared) {
            this.resumePosition = getCurrentPosition();
            try {
                PlaybackParams params = mediaPlayer.getPlaybackParams();
                params.setSpeed(speed);
                this.mediaPlayer.setPlaybackParams(params);
                this.reporter.reportSpeed(speed);
                this.resumePosition = -1;
                this.speed = 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                // Keeping the speed non-zero sends dispatchPrepared down its recovery branch.
                // Example: at 45 000 ms setSpeed(1.5f) throws; resumePosition stays 45 000 and
                // speed is 1.5, so after re-preparing 1.5 is applied again, playback seeks to 45
                // 000 and starts.
                this.speed = speed;
                try {
                    // reset sends a stop report and clears prepared, so controls are ignored until
                    // the rebuilt source is prepared.
                    this.reset();
                    setDataSourceWithHeaders(contextRef.get(), getUri(playType == PLAY_TYPE_LOCAL), buildHeaders());
                    startPreparing();
                } catch (Exception e) {
                    ex.printStackTrace();
                    notifyError(ErrorCode.PLAY_ERROR, "播放失败", e);
                }
            }
        }
    }

    @Override
    public void setScreenOn(boolean on) {
        this.mediaPlayer.setScreenOnWhilePlaying(on);
    }

    @Override
    public void setOnErrorListener(ErrorListener listener) {
        // Each call wraps the given listener and replaces the previous one; with a null listener
        // the error is still reported and false is returned.
        mediaPlayer.setOnErrorListener((mp, what, extra) -> dispatchError(listener, mp, what,
                extra));
    }

    @Override
    public void setOnBufferingUpdateListener(BufferingListener listener) {
        this.mediaPlayer.setOnBufferingUpdateListener((mp, percent) -> dispatchBuffering(listener,
                mp, percent));
    }

    @Override
    public void setOnVideoSizeChangedListener(VideoSizeListener listener) {
        this.mediaPlayer.setOnVideoSizeChangedListener((mp, width, height) -> dispatchVideoSize
                (listener, mp, width, height));
    }

    @Override
    public void setOnCompletionListener(CompletionListener listener) {
        mediaPlayer.setOnCompletionListener(mp -> dispatchCompletion(listener, mp));
    }

    @Override
    public void reset() {
        // Stop is reported before prepared is cleared, since isPlaying returns false once it is.
        this.reporter.reportStop();
        this.prepared = false;
        this.mediaPlayer.reset();
    }

    @Override
    public void setAudioStreamType(int type) {
        this.mediaPlayer.setAudioStreamType(type);
    }

    @Override
    public void start() {
        if (!prepared) {
            return;
        }
        // Reported before starting because reportStart sends an event only when the player is not
        // yet playing.
        this.reporter.reportStart();
        this.mediaPlayer.start();
    }

    @Override
    public void stop() {
        if (!prepared) {
            return;
        }
        this.reporter.reportStop();
        this.mediaPlayer.stop();
    }

    @Override
    public int getVideoWidth() {
        return mediaPlayer.getVideoWidth();
    }

    @Override
    public void switchDefinition(Context c, VideoDefinition definition)
            throws IOException {
        // Both checks run before any state changes, so a missing definition leaves current
        // playback untouched.
        if (definitions == null) {
            throw new PlayException(ErrorCode.PLAY_ERROR, "清晰度列表为空", null);
        }
        VideoInfo videoInfo = definitions.get(definition);
        if (videoInfo == null) {
            throw new PlayException(ErrorCode.PLAY_ERROR, "清晰度列表中不存在"
                    + definition + "清晰度的视频信息", null);
        }
        // The definition is set before reset and getUri so the new URL is used; the playback
        // position is not carried over.
        this.currentDefinition = definition;
        this.reset();
        boolean toProxy = playType == PLAY_TYPE_LOCAL;
        setDataSourceWithHeaders(c, getUri(toProxy), buildHeaders());
        this.startPreparing();
    }

    @Override
    public void setOnPreparedListener(PreparedListener listener) {
        this.mediaPlayer.setOnPreparedListener(mp -> dispatchPrepared(listener, mp));
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void setDefaultDefinition(VideoDefinition definition) {
        this.defaultDefinition = definition;
    }

    @Override
    public boolean isSpeedSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    @Override
    public void prepareLocal(Context context, String mediaId, String filePath,
                             VideoDefinition definition) throws IOException {
        // Context, play type and media id are stored before the argument check, so they stay
        // changed even when it throws.
        this.contextRef = new WeakReference<>(context);
        this.playType = PLAY_TYPE_LOCAL;
        this.mediaId = mediaId;
        if (TextUtils.isEmpty(mediaId) || TextUtils.isEmpty(filePath)) {
            throw new PlayException(ErrorCode.PLAY_ERROR, "非法参数 mediaId:" + mediaId
                    + ", filePath:" + filePath, null);
        }

        if (definition != null) {
            this.currentDefinition = definition;
        } else {
            this.currentDefinition = defaultDefinition;
        }
        MediaInfoDbManager manager = MediaInfoDbManager.getInstance(CoreSdk.getContext());
        VideoInfo videoInfo = manager.queryVideoInfo(mediaId);
        // Without a stored record a new VideoInfo is built from the definition key and the file
        // path; a stored record has its play URL and resolution overwritten.
        if (videoInfo == null) {
            videoInfo = new VideoInfo("", currentDefinition.getKey(), 0, filePath);
        } else {
            videoInfo.setPlayURL(filePath);
            videoInfo.setResolution(currentDefinition.getKey());
        }
        this.definitions = new HashMap<>();
        this.definitions.put(this.currentDefinition, videoInfo);
        // With a single entry, selection always lands on currentDefinition: either it is the
        // default or the fallback takes the only key.
        this.selectDefaultDefinition();

        if (proxyServer == null) {
            proxyServer = new LocalProxyServer();
        }
        // start runs on every call, also when the server already existed. The data source then
        // points at the proxied file URL, and prepare must still follow.
        proxyServer.start();
        setDataSourceWithHeaders(context, getUri(true), buildHeaders());
    }


    private void applyMediaInfo(MediaInfo info) {
        HashMap<VideoDefinition, VideoInfo> map;
        // Missing meta info and an empty video group both end in the empty-definitions error, with
        // no data source set.
        if (info.getMediaMetaInfo() != null) {
            map = buildDefinitionMap(info.getMediaMetaInfo().getVideoGroup());
        } else {
            map = null;
        }
        if (map == null) {
            notifyError(ErrorCode.PLAY_ERROR, "清晰度列表为空", null);
            return;
        }
        this.definitions = map;
        // Online sources are set without the proxy; any failure from selection, source setup or
        // prepareAsync is reported as a prepare error.
        try {
            this.selectDefaultDefinition();
            setDataSourceWithHeaders(contextRef.get(), getUri(false), buildHeaders());
            startPreparing();
        } catch (Exception e) {
            notifyError(ErrorCode.PLAY_ERROR, "prepare 数据失败", e);
        }
    }


    private void fetchMediaInfo(final String mediaId) {
        this.mediaFetcher.getMediaDetailAsync(mediaId, new Callback<MediaInfo>() {
            @Override
            public void onError(int errorCode, String errorMsg, Throwable cause) {
                // Either callback clears the flag, so only the first result after a prepare is
                // applied.
                if (preparing) {
                    preparing = false;
                    notifyError(ErrorCode.fromCode(errorCode), "获取媒体数据失败 code:" +
                            errorCode + ", msg:" + errorMsg, cause);
                }
            }

            @Override
            public void onSuccess(MediaInfo mediaInfo) {
                if (preparing) {
                    preparing = false;
                    applyMediaInfo(mediaInfo);
                }
            }
        });
    }
}
