/*
 * Builds the player screen from one BSYVideoPlayView created in code and starts playback from
 * onCreate. It forwards the stop and destroy callbacks to that view, and the two setters hand
 * listeners straight to it.
 */
package com.zenrira.demo.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Window;

import com.zenrira.demo.PlayParams;
import com.zenrira.demo.video.controller.MPBottomBar;
import com.zenrira.demo.video.k.MoreVideoGroup;
import com.zenrira.demo.video.k.MoreVideoPopup;

/**
 * The player screen. It plays PlayParams.mediaId online, or, with the IS_LOCAL extra, the
 * downloaded playlist at LOCAL_FILE_PATH, and starts at SEEK_SECONDS once prepared.
 */
public class BSYPlayerActivity extends Activity {
    private static final String EXTRA_IS_LOCAL = "IS_LOCAL";
    private static final String EXTRA_LOCAL_FILE_PATH = "LOCAL_FILE_PATH";
    private static final String EXTRA_SEEK_SECONDS = "SEEK_SECONDS";

    protected BSYVideoPlayView player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        player = new BSYVideoPlayView(this, null);
        player.setBackgroundColor(Color.BLACK);
        setContentView(player);

        Intent intent = getIntent();
        MoreVideoGroup.MoreVideoItem item = new MoreVideoGroup.MoreVideoItem();
        item.setMediaId(PlayParams.mediaId);
        // play() attaches the controller to this item; a local file then replaces the source.
        player.play(item, false, "");
        BSYVideoView videoView = player.getVideoView();
        // setLocalSource releases the player that play made and creates a new one, which stays
        // idle until start prepares it.
        if (intent.getBooleanExtra(EXTRA_IS_LOCAL, false)) {
            videoView.setLocalSource(PlayParams.mediaId, intent.getStringExtra(EXTRA_LOCAL_FILE_PATH));
            videoView.start();
        }
        // The extra is in seconds and seekTo takes milliseconds, so 90 becomes 90000. Until the
        // video is prepared, the view keeps the position and applies it then. An absent extra or 0
        // skips the seek.
        int seekSeconds = intent.getIntExtra(EXTRA_SEEK_SECONDS, 0);
        if (seekSeconds > 0) {
            videoView.seekTo(seekSeconds * 1000);
        }
    }

    /**
     * 更多视频列表中展开分组时加载分组内容
     */
    public void setGroupLoader(MoreVideoPopup.GroupLoader loader) {
        player.setOnExpandClickListener(loader);
    }

    /**
     * 点击暂停/播放按钮的监听
     */
    public void setBottomBarListener(MPBottomBar.PlayPauseListener listener) {
        player.setBottomBarPauseStartListener(listener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        player.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        player.release();
    }
}
