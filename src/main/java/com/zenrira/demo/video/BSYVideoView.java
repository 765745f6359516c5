package com.zenrira.demo.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.model.VideoDefinition;
import app.play.error.ErrorCode;
import app.play.error.PlayException;
import video.player.PlayerFactory;
import video.player.VideoPlayer;

import com.zenrira.demo.PlayParams;
import com.zenrira.demo.video.controller.MediaPlayerController;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Shows the video of one VideoPlayer on its surface. Each new source gets a new player, made with
 * the PlayParams of the player screen; the listeners set here carry over to it.
 */
public class BSYVideoView extends SurfaceView implements SurfaceHolder.Callback {

    private VideoPlayer player;
    private SurfaceHolder surfaceHolder;
    private boolean yesSupportBackPlay;

    private boolean prepared;
    private boolean preparing;
    private boolean startWhenPrepared;
    private boolean definitionsLoaded;
    /**
     * Position in ms to go to once prepared; 0 for none.
     */
    private int seekWhenPrepared;

    private VideoPlayer.PlayerErrorListener errorListener;
    private VideoPlayer.InfoListener infoListener;
    private VideoPlayer.CompletionListener completionListener;
    private VideoPlayer.PreparedListener preparedListener;

    public BSYVideoView(Context context) {
        this(context, null);
    }

    public BSYVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Only records the source; start() prepares it.
     */
    public void setVideoSource(String mediaId, Map<String, String> headers) {
        newPlayer();
        player.prepareByMediaId(getContext(), mediaId, headers);
    }

    /**
     * Plays the replay backPlayId when back play is supported, else the media itself.
     */
    public void setBackPlaySource(String mediaId, String backPlayId) {
        setVideoSource(yesSupportBackPlay ? backPlayId : mediaId, null);
    }

    /**
     * Plays a downloaded playlist through the SDK's local proxy. A bad path reaches the error
     * listener and leaves no player.
     */
    public void setLocalSource(String mediaId, String filePath) {
        newPlayer();
        try {
            player.prepareLocal(getContext(), mediaId, filePath, null);
        } catch (IOException e) {
            VideoPlayer failed = player;
            releasePlayer();
            onPlayerError(failed, toPlayException(e));
        }
    }

    public void setmYesSupportBackPlay(boolean yesSupportBackPlay) {
        this.yesSupportBackPlay = yesSupportBackPlay;
    }

    /**
     * Starts a prepared player; otherwise prepares it and starts once it is prepared.
     */
    public void start() {
        if (player == null) {
            return;
        }
        if (prepared) {
            player.start();
            return;
        }
        startWhenPrepared = true;
        if (!preparing) {
            preparing = true;
            player.prepare();
        }
    }

    public void pauseVideo() {
        startWhenPrepared = false;
        if (player != null) {
            player.pause();
        }
    }

    /**
     * A seek of a prepared player is reported; before that the position is kept for the prepare.
     */
    public void seekTo(int position) {
        if (player != null && prepared) {
            player.seekAndReport(position);
        } else {
            seekWhenPrepared = position;
        }
    }

    public void setSpeed(float speed) {
        if (player != null) {
            player.setSpeed(speed);
        }
    }

    public boolean isSpeedSupported() {
        return player != null && player.isSpeedSupported();
    }

    /**
     * Null until the media's definitions are known.
     */
    public List<VideoDefinition> getDefinitions() {
        return player != null && definitionsLoaded ? player.getAvailableDefinitions() : null;
    }

    public VideoDefinition getCurDefinition() {
        return player == null ? null : player.getCurrentDefinition();
    }

    /**
     * Prepares the other definition and goes on from the same position, playing if it played.
     */
    public void setDefinition(VideoDefinition definition) {
        if (player == null) {
            return;
        }
        int position = getCurrentPosition();
        boolean play = player.isPlaying() || startWhenPrepared;
        try {
            prepared = false;
            preparing = true;
            seekWhenPrepared = position;
            startWhenPrepared = play;
            player.switchDefinition(getContext(), definition);
        } catch (IOException e) {
            onPlayerError(player, toPlayException(e));
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public int getCurrentPosition() {
        return player == null ? 0 : player.getCurrentPosition();
    }

    public int getDuration() {
        return player == null ? 0 : player.getDuration();
    }

    public void release() {
        releasePlayer();
    }

    /**
     * As with a platform VideoView, the controller is enabled only while the video is prepared.
     */
    public void setMediaController(MediaPlayerController controller) {
        controller.setEnabled(prepared);
    }

    /**
     * MediaPlayer errors arrive here too, as a PlayException of PLAY_ERROR.
     */
    public void setOnErrorListener(VideoPlayer.PlayerErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnInfoListener(VideoPlayer.InfoListener listener) {
        this.infoListener = listener;
    }

    public void setOnCompletionListener(VideoPlayer.CompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnPreparedListener(VideoPlayer.PreparedListener listener) {
        this.preparedListener = listener;
    }

    private void newPlayer() {
        releasePlayer();
        player = PlayerFactory.create(PlayParams.tencentId, PlayParams.token, PlayParams.userId);
        player.setOnPreparedListener(mp -> onPlayerPrepared(mp));
        player.setOnCompletionListener(mp -> {
            if (completionListener != null) {
                completionListener.onCompletion(mp);
            }
        });
        player.setOnInfoListener((mp, what, extra) -> infoListener != null && infoListener.onInfo(mp, what, extra));
        player.setOnPlayerErrorListener((mp, e) -> onPlayerError(mp, e));
        player.setOnErrorListener((mp, what, extra) -> onPlayerError(mp,
                new PlayException(ErrorCode.PLAY_ERROR, "播放出错 what:" + what + ", extra:" + extra)));
        if (surfaceHolder != null) {
            player.setDisplay(surfaceHolder);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        preparing = false;
        startWhenPrepared = false;
        definitionsLoaded = false;
        seekWhenPrepared = 0;
    }

    private void onPlayerPrepared(VideoPlayer mp) {
        prepared = true;
        preparing = false;
        definitionsLoaded = true;
        if (seekWhenPrepared > 0) {
            mp.seekTo(seekWhenPrepared);
            seekWhenPrepared = 0;
        }
        if (startWhenPrepared) {
            startWhenPrepared = false;
            mp.start();
        }
        if (preparedListener != null) {
            preparedListener.onPrepared(mp);
        }
    }

    private boolean onPlayerError(VideoPlayer mp, PlayException e) {
        prepared = false;
        preparing = false;
        startWhenPrepared = false;
        return errorListener != null && errorListener.onPlayerError(mp, e);
    }

    private static PlayException toPlayException(IOException e) {
        if (e instanceof PlayException) {
            return (PlayException) e;
        }
        return new PlayException(ErrorCode.PLAY_ERROR, String.valueOf(e.getMessage()), e);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (player != null) {
            player.setDisplay(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (player != null) {
            player.setDisplay(null);
        }
    }
}
