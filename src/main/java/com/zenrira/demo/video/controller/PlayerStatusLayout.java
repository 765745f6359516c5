/*
 * Shows one of four status panels over the player, or hides the whole overlay, and passes its
 * buttons on to a single StatusListener. Each public show call goes through show, which records
 * the status in curStatus, makes only the matching panel visible and then makes the layout itself
 * visible. hide resets curStatus to STATUS_NONE and hides the layout without touching the panels.
 * Every click handler checks the listener for null when the click happens, so the listener may be
 * set at any time or never.
 */
package com.zenrira.demo.video.controller;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenrira.video.R;

/**
 * The overlay over the video for loading, error, completed and paused, with a back button in
 * every state. It takes the touches while shown.
 */
public class PlayerStatusLayout extends FrameLayout {
    /**
     * Values that getCurStatus returns; show compares against them, so each must stay distinct.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_PAUSED = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_LOADING = 3;
    public static final int STATUS_COMPLETED = 4;

    /**
     * The retry button and the replay button both call onRetryClick.
     */
    public interface StatusListener {
        /** Retry after an error, or replay after completion. */
        void onRetryClick();

        void onResumeClick();

        void onBackClick();
    }

    private final View loadingView;
    private final View errorView;
    private final View completedView;
    private final View pausedView;
    private final TextView errorMessage;
    private final View retryButton;
    /**
     * Starts at STATUS_NONE; only show and hide change it.
     */
    private int curStatus = STATUS_NONE;
    private StatusListener listener;

    public PlayerStatusLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        View.inflate(context, R.layout.bsyv_p_status_layout, this);
        setBackgroundColor(0xB3000000);
        // Being clickable makes the overlay consume touches, so they do not reach the views
        // beneath it.
        setClickable(true);
        loadingView = findViewById(R.id.player_status_loading);
        errorView = findViewById(R.id.player_status_error);
        completedView = findViewById(R.id.player_status_completed);
        pausedView = findViewById(R.id.player_status_paused);
        errorMessage = findViewById(R.id.player_status_error_msg);
        retryButton = findViewById(R.id.player_status_retry);

        // Each handler reads the listener field when clicked, not when registered, so a listener
        // set after construction still gets the clicks.
        retryButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onRetryClick();
            }
        });
        findViewById(R.id.player_status_replay).setOnClickListener(v -> {
            if (listener != null) {
                listener.onRetryClick();
            }
        });
        findViewById(R.id.player_status_resume).setOnClickListener(v -> {
            if (listener != null) {
                listener.onResumeClick();
            }
        });
        findViewById(R.id.player_status_back).setOnClickListener(v -> {
            if (listener != null) {
                listener.onBackClick();
            }
        });
    }

    public void showLoading() {
        show(STATUS_LOADING);
    }

    /**
     * hideRetry false keeps the retry button.
     */
    public void showError(String message, boolean hideRetry) {
        errorMessage.setText(message);
        // show never touches the retry button, so this choice stays in effect until the next
        // showError.
        retryButton.setVisibility(hideRetry ? GONE : VISIBLE);
        show(STATUS_ERROR);
    }

    public void showCompleted() {
        show(STATUS_COMPLETED);
    }

    public void showPaused() {
        show(STATUS_PAUSED);
    }

    /**
     * Only the outer layout is hidden; the panels keep their visibility until the next show call.
     */
    public void hide() {
        curStatus = STATUS_NONE;
        setVisibility(GONE);
    }

    /**
     * STATUS_NONE while hidden.
     */
    public int getCurStatus() {
        return curStatus;
    }

    /**
     * Replaces any earlier listener; passing null stops all click forwarding.
     */
    public void setonPlayerStatusEventListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * For a status with no panel, such as STATUS_NONE, all four panels go GONE while the overlay
     * itself still becomes visible and curStatus keeps that value.
     */
    private void show(int status) {
        curStatus = status;
        loadingView.setVisibility(status == STATUS_LOADING ? VISIBLE : GONE);
        errorView.setVisibility(status == STATUS_ERROR ? VISIBLE : GONE);
        completedView.setVisibility(status == STATUS_COMPLETED ? VISIBLE : GONE);
        pausedView.setVisibility(status == STATUS_PAUSED ? VISIBLE : GONE);
        setVisibility(VISIBLE);
    }
}
