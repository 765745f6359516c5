/*
 * Hosts a video player screen built from an inflated layout. It wires a BSYVideoView to a
 * MediaPlayerController, a status overlay, a buffering indicator and a fading tip label. play()
 * stores the item and back-play settings, releases the previous source, attaches the controller
 * with fresh ControllerCallbacks and calls startPlayback(), which shows loading and sets a normal
 * or back-play source. Player callbacks update the overlays, controller callbacks open the
 * definition, speed and more-video popups, and a ScreenMonitor pauses on screen off; release()
 * stops the monitor, cancels the pending tip hide and releases the player.
 */
package com.zenrira.demo.video;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.model.VideoDefinition;
import video.player.VideoPlayer;
import app.play.error.PlayException;
import com.zenrira.demo.util.ViewFader;
import com.zenrira.demo.video.controller.MPBottomBar;
import com.zenrira.demo.video.controller.MediaPlayerController;
import com.zenrira.demo.video.controller.PlayerStatusLayout;
import com.zenrira.demo.video.k.MoreVideoGroup;
import com.zenrira.demo.video.k.MoreVideoPopup;
import com.zenrira.demo.video.k.PlaylistMenu;
import com.zenrira.demo.video.k.RightMenuPopup;
import com.zenrira.demo.video.k.SpeedMenu;
import com.zenrira.video.R;
import com.zenrira.warrior.core.ScreenMonitor;

import java.util.List;

public class BSYVideoPlayView extends FrameLayout {

    /**
     * Read only in onUserPresent; playback resumes on unlock only while this is true and the
     * status overlay shows paused.
     */
    private boolean            resumeOnVisible;
    /**
     * Passed with the media id to setBackPlaySource, and used only when isBackPlay is true.
     */
    private String             backPlayId;
    /**
     * Set by play(); it selects the back-play source, keeps the buffering indicator hidden on
     * buffering start and skips the screen-off pause.
     */
    private boolean            isBackPlay;
    /**
     * Optional; controller play and pause clicks are forwarded only when this is non-null.
     */
    private MPBottomBar.PlayPauseListener bottomBarListener;
    private boolean            supportOrientation = true;
    /**
     * Kept as text and parsed with Float.valueOf when applied; "1.0" counts as normal, so only
     * another value such as "1.5" is reapplied in onPrepared.
     */
    private String             speed              = "1.0";
    /**
     * The screen-off pause happens only while this is true; tapping resume on the status overlay
     * clears it, so later screen-offs no longer pause.
     */
    private boolean            isFirstPlay        = true;
    /**
     * Groups for the more-video popup; if null or empty, the popup is not opened.
     */
    private List<MoreVideoGroup>    videoList;
    private MoreVideoPopup.GroupLoader groupLoader;

    private BSYVideoView mediaPlayerView;
    private MediaPlayerController mediaController;
    private View bufferingContainer;

    /**
     * Holds either the definition menu or the speed menu, so dismissPopups can close whichever is
     * open.
     */
    private RightMenuPopup currentPopup;
    private MoreVideoPopup moreVideoPopup;
    /**
     * Current item; startPlayback and getTitle dereference it, so play() must run before either.
     */
    private MoreVideoGroup.MoreVideoItem videoItem;

    private TextView toastTips;
    private PlayerStatusLayout statusLayout;

    private ScreenMonitor screenMonitor;

    public BSYVideoPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * initViews must come first, because the listener and screen-monitor setup use views found in
     * the inflated layout.
     */
    public BSYVideoPlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
        initListeners();
        initScreenMonitor();
    }

    /**
     * Hides buffering, hides and disables the controller and shows the error overlay; the
     * overlay's retry button leads back to startPlayback. Returns true to the player's error
     * listener.
     */
    private boolean onError(VideoPlayer videoPlayer, PlayException e) {
        bufferingContainer.setVisibility(GONE);
        mediaController.hide();
        mediaController.setEnabled(false);
        statusLayout.showError(getStringRes(R.string.bsyv_p_error_tips), false);
        return true;
    }

    private void onPlaybackCompleted(VideoPlayer videoPlayer) {
        mediaController.onPlaybackComplete();
        statusLayout.showCompleted();
    }

    /**
     * Buffering start shows the indicator only for normal playback, while buffering end always
     * hides it; other codes are ignored and false is returned.
     */
    private boolean onBufferingInfo(VideoPlayer videoPlayer, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                if (!isBackPlay)
                    bufferingContainer.setVisibility(VISIBLE);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                bufferingContainer.setVisibility(GONE);
                break;
        }
        return false;
    }

    private void onPrepared(VideoPlayer videoPlayer) {
        bufferingContainer.setVisibility(GONE);
        // Only the loading overlay is cleared, so a paused or error overlay stays visible after
        // prepare.
        if (statusLayout.getCurStatus() == PlayerStatusLayout.STATUS_LOADING) {
            statusLayout.hide();
        }
        if (!speed.equals("1.0")) {
            mediaPlayerView.setSpeed(Float.valueOf(speed));
        }
        mediaController.onPrepared();
    }

    private void hideTips() {
        ViewFader.fadeOut(toastTips);
    }

    private void onDefinitionSelected(VideoDefinition selectedDefinition) {
        dismissPopups();
        showDefinitionTips(selectedDefinition);
    }

    /**
     * The parameter shadows the field; the field is updated first so the tip text and later
     * reapplication use the new value.
     */
    private void onSpeedSelected(String speed) {
        this.speed = speed;
        showTips(Html.fromHtml(getResources().getString(R.string.bsyv_p_speed_tips, this.speed)));
        dismissPopups();
        mediaPlayerView.setSpeed(Float.valueOf(speed));
    }

    private void startPlayback() {
        dismissPopups();
        // Every new item or retry starts at normal speed, even if a faster speed was chosen
        // before.
        speed = "1.0";
        statusLayout.showLoading();
        if (isBackPlay) {
            mediaPlayerView.setBackPlaySource(videoItem.getMediaId(), backPlayId);
        } else {
            // Normal playback passes null as the second argument, where back-play passes
            // backPlayId.
            mediaPlayerView.setVideoSource(videoItem.getMediaId(), null);
        }
        mediaPlayerView.start();
        Log.v("原生", "开始播放");
    }

    private void showDefinitionPopup() {
        List<VideoDefinition> definitions = mediaPlayerView.getDefinitions();
        VideoDefinition curDefinition = mediaPlayerView.getCurDefinition();
        // With no definitions only a toast appears; the controller and any open popup are left as
        // they are.
        if (definitions == null || definitions.isEmpty()) {
            Toast.makeText(getContext().getApplicationContext(), R.string.bsyv_p_not_definitions, Toast.LENGTH_SHORT).show();
        } else {
            mediaController.hide();
            dismissPopups();
            PlaylistMenu playlistMenu = new PlaylistMenu(getContext());
            playlistMenu.show(mediaPlayerView, definitions, curDefinition,
                    selectedDefinition -> onDefinitionSelected(selectedDefinition));
            // Kept so a later dismissPopups call can close this menu.
            currentPopup = playlistMenu;
        }
    }

    private void showMoreVideoPopup() {
        Log.v("原生", "showMoreVideoPopup:+show");
        // Returns before hiding the controller or closing popups, so nothing changes when there is
        // no list.
        if (videoList == null || videoList.size() == 0) {
            Log.v("原生", "showMoreVideoPopup:+null");
            return;
        }
        mediaController.hide();
        dismissPopups();
        MoreVideoPopup popup = new MoreVideoPopup(getContext());
        popup.show(mediaPlayerView, videoList, videoItem, new MoreVideoPopup.OnChildSelectedListener() {
            @Override
            public void onChildSelected(MoreVideoGroup.MoreVideoItem item) {
                dismissPopups();
                // A chosen item always plays as normal playback with an empty back-play id; play()
                // releases the current source first.
                play(item, false, "");
            }
        }, groupLoader);
        moreVideoPopup = popup;
    }

    private void showSpeedPopup() {
        mediaController.hide();
        dismissPopups();
        SpeedMenu speedMenu = new SpeedMenu(getContext());
        // The current speed string is passed so the menu can mark it as selected.
        speedMenu.show(mediaPlayerView, speed, selectedSpeed -> onSpeedSelected(selectedSpeed));
        currentPopup = speedMenu;
    }

    private void showTips(CharSequence tips) {
        toastTips.setText(tips);
        // The pending hide is cancelled before reposting, so each tip gets the full 4000 ms; a tip
        // at 0 s and another at 3 s fades out at 7 s.
        toastTips.removeCallbacks(hideTipsRunnable);
        ViewFader.fadeIn(toastTips);
        toastTips.postDelayed(hideTipsRunnable, 4000);
    }

    private void showDefinitionTips(VideoDefinition definition) {
        showTips(Html.fromHtml(getResources().getString(R.string.bsyv_p_definition_tips, definition.getDisplayName())));
        // The buffering indicator stays up during the switch until buffering end or onPrepared
        // hides it.
        bufferingContainer.setVisibility(VISIBLE);
        mediaPlayerView.setDefinition(definition);
    }

    /**
     * A single stored instance, so showTips and release can remove the exact callback they posted.
     */
    private Runnable hideTipsRunnable = new Runnable() {
        @Override
        public void run() {
            hideTips();
        }
    };

    /**
     * Each reference is cleared after dismissal, so a second call does nothing.
     */
    private void dismissPopups() {
        if (currentPopup != null) {
            currentPopup.dismissPopup();
            currentPopup = null;
        }
        if (moreVideoPopup != null) {
            moreVideoPopup.dismissPopup();
            moreVideoPopup = null;
        }
    }

    private String getStringRes(int resId, Object... formatArgs) {
        return getResources().getString(resId, formatArgs);
    }

    private void initScreenMonitor() {
        screenMonitor = new ScreenMonitor(getContext());
        screenMonitor.setListener(new ScreenMonitor.ScreenStateListener() {
            @Override
            public void onScreenOn() {
            }

            @Override
            public void onScreenOff() {
                // Pauses only for normal playback, before the user's first manual resume, and only
                // if not already paused; the buffering indicator is hidden so it does not show
                // over the pause overlay.
                if (!isBackPlay) {
                    if (isFirstPlay && statusLayout.getCurStatus() != PlayerStatusLayout.STATUS_PAUSED) {
                        bufferingContainer.setVisibility(GONE);
                        mediaPlayerView.pauseVideo();
                        statusLayout.showPaused();
                    }
                }
            }

            @Override
            public void onUserPresent() {
                if (resumeOnVisible && statusLayout.getCurStatus() == PlayerStatusLayout.STATUS_PAUSED) {
                    statusLayout.hide();
                    mediaPlayerView.start();
                }
            }
        });
        screenMonitor.start();
    }

    private void initListeners() {
        statusLayout.setonPlayerStatusEventListener(new PlayerStatusLayout.StatusListener() {

            @Override
            public void onRetryClick() {
                // The overlay is hidden first, and startPlayback then shows loading again and
                // restarts the current item at normal speed.
                statusLayout.hide();
                startPlayback();
            }

            @Override
            public void onResumeClick() {
                statusLayout.hide();
                isFirstPlay = false;
                mediaPlayerView.start();
            }

            // Finishes the host only when the context is an Activity; otherwise the click does
            // nothing.
            @Override
            public void onBackClick() {
                Context context = getContext();
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }

        });
        // The player listeners forward to the private handlers above, which only touch views from
        // initViews.
        mediaPlayerView.setOnErrorListener((videoPlayer, e) -> BSYVideoPlayView.this.onError(videoPlayer, e));
        mediaPlayerView.setOnCompletionListener(videoPlayer -> BSYVideoPlayView.this.onPlaybackCompleted(videoPlayer));
        mediaPlayerView.setOnInfoListener((videoPlayer, what, extra) -> BSYVideoPlayView.this.onBufferingInfo(videoPlayer, what, extra));
        mediaPlayerView.setOnPreparedListener(videoPlayer -> BSYVideoPlayView.this.onPrepared(videoPlayer));

    }

    private void initViews() {
        // Passing this as the root attaches the inflated children directly to this FrameLayout, so
        // findViewById below can find them.
        View.inflate(getContext(), R.layout.bsyv_p_video_play_view, this);
        mediaPlayerView = findViewById(R.id.player_video_view);
        mediaController = findViewById(R.id.player_media_controller);
        // The controller starts disabled.
        mediaController.setEnabled(false);
        bufferingContainer = findViewById(R.id.player_buffering_container);
        toastTips = findViewById(R.id.player_toast_tips);
        statusLayout = findViewById(R.id.player_status_layout);

    }

    private boolean isPortrait() {
        // Any orientation other than landscape, including undefined, counts as portrait.
        return (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
    }

    /**
     * Each step checks for null, so this can be called whether or not setup finished.
     */
    public void release() {
        if (screenMonitor != null) {
            screenMonitor.stop();
        }
        if (toastTips != null) {
            toastTips.removeCallbacks(hideTipsRunnable);
        }
        if (mediaPlayerView != null) {
            mediaPlayerView.release();
        }
    }

    public void onStop() {
    }


    /**
     * The flags and item are stored before startPlayback reads them; the previous source is
     * released and a new ControllerCallbacks is attached on every call.
     */
    public void play(MoreVideoGroup.MoreVideoItem videoItem, boolean isBackPlay, String backPlayId) {
        this.isBackPlay = isBackPlay;
        this.backPlayId = backPlayId;
        this.videoItem = videoItem;
        if (mediaPlayerView != null) {
            mediaPlayerView.release();
        }
        mediaController.attach(mediaPlayerView, new ControllerCallbacks());
        mediaPlayerView.setMediaController(mediaController);
        startPlayback();
    }

    public int getCurrentPosition() {
        return  mediaPlayerView.getCurrentPosition();
    }

    public int getDuration() {
       return  mediaPlayerView.getDuration();
    }

    public BSYVideoView getVideoView() {
        return mediaPlayerView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Any configuration change, such as a rotation from toggleOrientation, closes the open
        // popups and hides the controller.
        dismissPopups();
        mediaController.hide();
    }

    /**
     * 点击暂停/播放按钮的监听
     */
    public void setBottomBarPauseStartListener(MPBottomBar.PlayPauseListener playPauseListener) {
        this.bottomBarListener = playPauseListener;
    }

    /**
     * 更多视频列表中展开分组的监听
     */
    public void setOnExpandClickListener(MoreVideoPopup.GroupLoader listener) {
        this.groupLoader = listener;
    }

    /**
     * 设置是否能进行回看
     */
    public void setSupportBackPlay(boolean supportBackPlay) {
        // Passed straight to the player rather than stored here; onBackPlaySupportChanged sets the
        // same flag.
        mediaPlayerView.setmYesSupportBackPlay(supportBackPlay);
    }

    /**
     * 设置是否支持切换屏幕朝向
     */
    public void setSupportOrientation(boolean supportOrientation) {
        this.supportOrientation = supportOrientation;
    }

    /**
     * 播放地址列表
     */
    public void setVideoBeanList(List<MoreVideoGroup> list) {
        this.videoList = list;
    }

    /**
     * 返回是否正在播放的状态
     */
    public boolean isPlaying() {
        // Answers from the controller's state rather than asking the player directly.
        return mediaController.isPlaying();
    }

    /**
     * Inner class that reads and calls into the enclosing view's state; getTitle and
     * getDefinitionName dereference the current item and definition, so both must exist before the
     * controller asks.
     */
    class ControllerCallbacks implements MediaPlayerController.ControllerListener {
        @Override
        public String getTitle() {
            return videoItem.getMediaTitle();
        }

        @Override
        public void onDefinitionClick(View view) {
            showDefinitionPopup();
        }

        @Override
        public void onPauseClick() {
            if (bottomBarListener != null) {
                bottomBarListener.onPause();
            }
        }

        @Override
        public String getDefinitionName() {
            return mediaPlayerView.getCurDefinition().getDisplayName();
        }

        @Override
        public void onBackClick() {
            Context context = getContext();
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }

        @Override
        public void onBackPlaySupportChanged(boolean isEnable) {
            mediaPlayerView.setmYesSupportBackPlay(isEnable);
        }

        @Override
        public boolean isOrientationSupported() {
            return supportOrientation;
        }

        @Override
        public void onSpeedClick(View view) {
            // Players without speed support get a toast instead of the speed menu.
            if (!mediaPlayerView.isSpeedSupported()) {
                Toast.makeText(getContext().getApplicationContext(), R.string.bsyv_p_not_support_speed, Toast.LENGTH_SHORT).show();
                return;
            }
            showSpeedPopup();
        }

        @Override
        public void onStartClick() {
            if (bottomBarListener != null) {
                bottomBarListener.onPlay();
            }
        }

        @Override
        public void onMoreVideoClick() {
            showMoreVideoPopup();
        }

        @Override
        public void toggleOrientation() {
            if ((getContext() instanceof Activity)) {
                Activity activity = (Activity) getContext();
                // Portrait switches to sensor landscape, so either landscape direction may be
                // used; landscape switches to fixed portrait. supportOrientation is not checked
                // here.
                activity.setRequestedOrientation(isPortrait() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }

        @Override
        public boolean isBackPlay() {
            return isBackPlay;
        }
    }

}
