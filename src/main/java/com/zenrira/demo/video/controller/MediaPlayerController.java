/*
 * Coordinates the overlay controls around one BSYVideoView and a ControllerListener, both set by
 * attach, which must come before touches have any effect. show fades both bars in, runs a refresh
 * loop every REFRESH_INTERVAL that reads the title, definition and state, and schedules hide after
 * SHOW_TIMEOUT. hide stops both posts and fades the bars out. Play and pause from the bottom bar
 * and from a double tap go through one listener: it changes the video, notifies the
 * ControllerListener and shows the controls again.
 */
package com.zenrira.demo.video.controller;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrira.demo.util.ViewFader;
import com.zenrira.demo.video.BSYVideoView;
import com.zenrira.video.R;

/**
 * The controls over the video: a top bar (back, title, back-play switch, definition, speed, more
 * videos, orientation) and the bottom bar. A single tap shows or hides them, a double tap plays or
 * pauses. They show only while the controller is enabled and hide by themselves after a while.
 */
public class MediaPlayerController extends FrameLayout {

    /**
     * What the controls ask of the player screen, one method per control.
     */
    public interface ControllerListener {
        String getTitle();

        String getDefinitionName();

        boolean isOrientationSupported();

        boolean isBackPlay();

        void onBackClick();

        void onStartClick();

        void onPauseClick();

        void onDefinitionClick(View view);

        void onSpeedClick(View view);

        void onMoreVideoClick();

        void toggleOrientation();

        void onBackPlaySupportChanged(boolean isEnable);
    }

    /**
     * Times are in ms: the controls stay up 5 s after the latest show and refresh twice a second
     * while up.
     */
    private static final int SHOW_TIMEOUT = 5000;
    private static final int REFRESH_INTERVAL = 500;
    /**
     * Scale applied to both axes of the video view while zoomed in.
     */
    private static final float ZOOM_SCALE = 1.25f;

    private final View topBar;
    private final MPBottomBar bottomBar;
    private final TextView titleView;
    private final TextView definitionButton;
    private final View orientationButton;
    private final CheckBox backPlaySwitch;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final ControllerGestureListener gestureListener;

    private BSYVideoView videoView;
    private ControllerListener listener;
    private boolean showing;

    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    /**
     * Reposts itself only while showing, so the loop ends once hide clears that flag.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refresh();
            if (showing) {
                postDelayed(this, REFRESH_INTERVAL);
            }
        }
    };

    /**
     * Each action changes the video first, then notifies the ControllerListener, then calls show
     * so the controls reappear and the hide timer restarts.
     */
    private final MPBottomBar.PlayPauseListener playPauseListener = new MPBottomBar.PlayPauseListener() {
        @Override
        public void onPlay() {
            videoView.start();
            listener.onStartClick();
            show();
        }

        @Override
        public void onPause() {
            videoView.pauseVideo();
            listener.onPauseClick();
            show();
        }
    };

    public MediaPlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.bsyv_p_media_controller, this);
        topBar = findViewById(R.id.player_controller_top);
        bottomBar = findViewById(R.id.player_controller_bottom);
        titleView = findViewById(R.id.player_controller_title);
        definitionButton = findViewById(R.id.player_controller_definition);
        orientationButton = findViewById(R.id.player_controller_orientation);
        backPlaySwitch = findViewById(R.id.player_controller_back_play);
        // Starting GONE makes the first fadeIn begin from alpha 0.
        topBar.setVisibility(GONE);
        bottomBar.setVisibility(GONE);
        // The bar's button and a double tap share this listener, so both take the same path.
        bottomBar.setPlayPauseListener(playPauseListener);

        findViewById(R.id.player_controller_back).setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackClick();
            }
        });
        definitionButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onDefinitionClick(v);
            }
        });
        findViewById(R.id.player_controller_speed).setOnClickListener(v -> {
            if (listener != null) {
                listener.onSpeedClick(v);
            }
        });
        findViewById(R.id.player_controller_more).setOnClickListener(v -> {
            if (listener != null) {
                listener.onMoreVideoClick();
            }
        });
        orientationButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.toggleOrientation();
            }
        });
        backPlaySwitch.setOnCheckedChangeListener((button, isChecked) -> {
            if (listener != null) {
                listener.onBackPlaySupportChanged(isChecked);
            }
        });

        gestureListener = new ControllerGestureListener(context);
        gestureDetector = new GestureDetector(context, gestureListener);
        scaleDetector = new ScaleGestureDetector(context, gestureListener);
    }

    public void attach(BSYVideoView videoView, ControllerListener listener) {
        this.videoView = videoView;
        this.listener = listener;
        bottomBar.setVideoView(videoView);
        // Hiding here clears any pending hide or refresh left from an earlier attachment.
        hide();
    }

    public void hide() {
        // The flag is cleared first so that a refresh already under way does not repost itself.
        showing = false;
        removeCallbacks(hideRunnable);
        removeCallbacks(refreshRunnable);
        ViewFader.fadeOut(topBar);
        ViewFader.fadeOut(bottomBar);
    }

    /**
     * The video is ready: the controls work again and show.
     */
    public void onPrepared() {
        // Enabling must come first, because show returns at once while the controller is disabled.
        setEnabled(true);
        show();
    }

    public void onPlaybackComplete() {
        // One last update lets the bar show the end position and the play label before the
        // controls fade.
        bottomBar.update();
        hide();
    }

    public boolean isPlaying() {
        return videoView != null && videoView.isPlaying();
    }

    /**
     * A disabled controller hides its controls and shows them no more until enabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling alone shows nothing; the controls appear on the next show.
        if (!enabled) {
            hide();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without attach, the touch is not consumed and is left to other views.
        if (videoView == null) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Each finger lift is also passed to applyGesture, outside the two detectors.
            gestureListener.applyGesture(event);
        }
        // Consuming the touch, including ACTION_DOWN, keeps the rest of the gesture coming to this
        // view.
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Pending hide and refresh posts are dropped so that none runs after the view leaves its
        // window.
        removeCallbacks(hideRunnable);
        removeCallbacks(refreshRunnable);
    }

    private void show() {
        // While disabled or unattached, show does nothing, which keeps the rule that the controls
        // show only while enabled.
        if (!isEnabled() || listener == null) {
            return;
        }
        showing = true;
        ViewFader.fadeIn(topBar);
        ViewFader.fadeIn(bottomBar);
        // Removing before running leaves a single refresh chain. Running now updates the labels at
        // once instead of after 500 ms.
        removeCallbacks(refreshRunnable);
        refreshRunnable.run();
        // Each show restarts the 5 s countdown, so every play or pause keeps the controls up
        // longer.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, SHOW_TIMEOUT);
    }

    private void refresh() {
        titleView.setText(listener.getTitle());
        orientationButton.setVisibility(listener.isOrientationSupported() ? VISIBLE : GONE);
        backPlaySwitch.setVisibility(listener.isBackPlay() ? VISIBLE : GONE);
        // The definition label changes only once the video reports a current definition; until
        // then the previous text stays.
        if (videoView.getCurDefinition() != null) {
            definitionButton.setText(listener.getDefinitionName());
        }
        bottomBar.update();
    }

    private void togglePlay() {
        if (isPlaying()) {
            playPauseListener.onPause();
        } else {
            playPauseListener.onPlay();
        }
    }

    private Window getActivityWindow() {
        Context context = getContext();
        // Brightness needs an Activity window. Any other context yields null, which reads as
        // brightness -1 and is ignored when setting.
        return context instanceof Activity ? ((Activity) context).getWindow() : null;
    }

    /**
     * Pinch zooms the video view, the gesture hooks act on the video, the window's brightness and
     * the music volume.
     */
    private class ControllerGestureListener extends PlayerGestureListener {

        ControllerGestureListener(Context context) {
            super(context);
        }

        @Override
        void onZoomChanged(boolean zoomAdd) {
            // Zooming in scales the view to 1.25 and zooming out returns it to 1, so there are
            // only two levels.
            float scale = zoomAdd ? ZOOM_SCALE : 1f;
            videoView.setScaleX(scale);
            videoView.setScaleY(scale);
        }

        @Override
        void onDoubleTapAction() {
            // Ignored while disabled. A single tap needs no such check here because show checks
            // it.
            if (isEnabled()) {
                togglePlay();
            }
        }

        @Override
        void onSingleTap() {
            if (showing) {
                hide();
            } else {
                show();
            }
        }

        @Override
        int getDuration() {
            return videoView.getDuration();
        }

        @Override
        int getPosition() {
            return videoView.getCurrentPosition();
        }

        /**
         * A negative value means the window follows the system brightness.
         */
        @Override
        float getBrightness() {
            Window window = getActivityWindow();
            return window == null ? -1f : window.getAttributes().screenBrightness;
        }

        @Override
        void seekBy(int amount, int startPosition) {
            // Clamped to [0, duration]: with duration 60000, start 55000 and amount 10000, the
            // seek goes to 60000. Start 3000 with amount -5000 goes to 0.
            int target = Math.max(0, Math.min(videoView.getDuration(), startPosition + amount));
            videoView.seekTo(target);
        }

        @Override
        void setBrightness(float brightness) {
            Window window = getActivityWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                // Held in [0.01, 1], so a set value never reaches 0 or a negative value, which
                // would mean system brightness.
                params.screenBrightness = Math.max(0.01f, Math.min(1f, brightness));
                window.setAttributes(params);
            }
        }

        /**
         * volume is the change from the current music volume, as a fraction of the stream's maximum.
         */
        @Override
        void setVolume(float volume) {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // With max 15 and current 7, volume 0.2 adds round(3.0) = 3 for a value of 10, while
            // -0.6 gives -2, clamped to 0. Flags 0 shows no volume panel.
            int value = Math.max(0, Math.min(max, current + Math.round(volume * max)));
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        }
    }
}
