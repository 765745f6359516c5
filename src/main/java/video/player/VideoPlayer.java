/*
 * Declares the playback API: loading a source by media id or from a local file, preparing,
 * transport controls, definition switching, speed, display and audio settings, and listener
 * registration. Every listener interface receives the VideoPlayer itself rather than the Android
 * player.
 */
package video.player;

import android.content.Context;
import android.media.AudioAttributes;
import android.view.SurfaceHolder;

import app.model.VideoDefinition;
import app.play.error.PlayException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 播放器接口
 */

public interface VideoPlayer {
    void seekTo(int msec);

    int getVideoHeight();

    void setOnPlayerErrorListener(PlayerErrorListener listener);

    void setDisplay(SurfaceHolder holder);

    void pause();

    void release();

    /**
     * Unlike seekTo, also sends a seek event carrying the positions before and after the jump.
     */
    void seekAndReport(int position);

    boolean isPlaying();

    List<VideoDefinition> getAvailableDefinitions();

    void setOnInfoListener(InfoListener listener);

    /**
     * In VideoPlayerImpl this only records the request; prepare() must follow to fetch media data
     * and begin preparing.
     */
    void prepareByMediaId(Context context, String mediaId, Map<String,String> headers);

    int getCurrentPosition();

    int getDuration();

    void setAudioSessionId(int sessionId);

    void setAccessToken(String token);

    void setAudioAttributes(AudioAttributes attributes);

    VideoDefinition getCurrentDefinition();

    void prepare();

    void setSpeed(float speed);

    void setScreenOn(boolean on);

    void setOnErrorListener(ErrorListener listener);

    void setOnBufferingUpdateListener(BufferingListener listener);

    void setOnVideoSizeChangedListener(VideoSizeListener listener);

    void setOnCompletionListener(CompletionListener listener);

    void reset();

    void setAudioStreamType(int type);

    void start();

    void stop();

    int getVideoWidth();

    /**
     * Throws when the definition is not among the available ones; otherwise rebuilds the source
     * and prepares again.
     */
    void switchDefinition(Context context, VideoDefinition definition) throws IOException;

    void setOnPreparedListener(PreparedListener listener);

    int getAudioSessionId();

    void setDefaultDefinition(VideoDefinition definition);

    boolean isSpeedSupported();

    /**
     * Sets the data source for a local file; prepare() must still be called afterwards.
     */
    void prepareLocal(Context context, String mediaId, String filePath, VideoDefinition definition) throws IOException;

    interface PreparedListener {
        void onPrepared(VideoPlayer player);
    }

    interface CompletionListener {
        void onCompletion(VideoPlayer mp);
    }

    interface VideoSizeListener {
        void onVideoSizeChanged(VideoPlayer mp, int width, int height);
    }

    interface BufferingListener {
        void onBufferingUpdate(VideoPlayer mp, int percent);
    }

    /**
     * Return true when the error was handled; VideoPlayerImpl passes the result back to the
     * Android player.
     */
    interface ErrorListener {
        boolean onError(VideoPlayer mp, int what, int extra);
    }

    /**
     * Receives SDK-level failures such as failed media lookups, separate from the Android player's
     * numeric error codes.
     */
    interface PlayerErrorListener {
        boolean onPlayerError(VideoPlayer mp, PlayException e);
    }

    interface InfoListener {
        boolean onInfo(VideoPlayer mp, int what, int extra);
    }
}
