/*
 * Shows playback state read from the BSYVideoView given to setVideoView, and reports play/pause
 * taps to the PlayPauseListener, which does the actual playing or pausing. The owner calls update
 * to refresh the labels and the seek bar. While the user drags, the dragging flag makes update
 * leave the bar alone, and releasing the thumb seeks the video to the dragged position.
 */
package com.zenrira.demo.video.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrira.demo.video.BSYVideoView;
import com.zenrira.video.R;

import java.util.Locale;

/**
 * The controller's bottom bar: play/pause, position, a seek bar and the duration.
 */
public class MPBottomBar extends LinearLayout {

    /**
     * Told when the play/pause button asks to play or to pause.
     */
    public interface PlayPauseListener {
        void onPlay();

        void onPause();
    }

    private final Button playButton;
    private final TextView positionView;
    private final TextView durationView;
    private final SeekBar seekBar;
    private BSYVideoView videoView;
    private PlayPauseListener listener;
    private boolean dragging;

    public MPBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // ARGB colour: black with alpha 0x99, so the video shows through the bar.
        setBackgroundColor(0x99000000);
        // Six density-independent pixels converted to pixels and truncated: at density 2.0 this is
        // 12.
        int padding = (int) (6 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        View.inflate(context, R.layout.bsyv_p_bottom_bar, this);
        playButton = findViewById(R.id.player_bottom_play);
        positionView = findViewById(R.id.player_bottom_position);
        durationView = findViewById(R.id.player_bottom_duration);
        seekBar = findViewById(R.id.player_bottom_seek);

        playButton.setOnClickListener(v -> {
            // Taps do nothing until both the video and the listener are set.
            if (listener == null || videoView == null) {
                return;
            }
            if (videoView.isPlaying()) {
                listener.onPause();
            } else {
                listener.onPlay();
            }
            // Reads the state again at once so the button label follows whatever the listener did.
            update();
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags update the text here; update sets the text itself when it moves the
                // bar.
                if (fromUser) {
                    positionView.setText(formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                dragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                if (videoView != null) {
                    // Progress is in ms, because update sets the maximum to the duration in ms:
                    // dropping the thumb at 30000 seeks to 30 s.
                    videoView.seekTo(bar.getProgress());
                }
            }
        });
    }

    public void setVideoView(BSYVideoView videoView) {
        this.videoView = videoView;
    }

    public void setPlayPauseListener(PlayPauseListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the play state, position and duration from the video; the seek bar is left alone
     * while the user drags it.
     */
    public void update() {
        if (videoView == null) {
            return;
        }
        int duration = videoView.getDuration();
        int position = videoView.getCurrentPosition();
        playButton.setText(videoView.isPlaying() ? R.string.bsyv_p_pause : R.string.bsyv_p_play);
        durationView.setText(formatTime(duration));
        if (!dragging) {
            // A negative duration is treated as 0. Before a player exists the duration is 0, so
            // the bar is empty.
            seekBar.setMax(Math.max(duration, 0));
            seekBar.setProgress(position);
            positionView.setText(formatTime(position));
        }
    }

    /**
     * 65400 ms gives "01:05"; an hour or more adds the hours, as in "1:01:05".
     */
    static String formatTime(int ms) {
        // 3725000 ms gives 3725 s, which is 1 h, 62 % 60 = 2 min and 5 s, printed as 1:02:05. A
        // negative input prints 00:00.
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
