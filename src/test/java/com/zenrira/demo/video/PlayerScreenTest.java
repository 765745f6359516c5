/*
 * Robolectric tests of the player screen that launch PlayerAty against a shared stub server. They
 * drive its BSYVideoPlayView through clicks, synthetic touch events, broadcasts and popups. setUp
 * points the test environment at the server, registers shadow media for both definition URLs and
 * fills PlayParams for the player to use. A create listener collects every SpeedShadow, so tests
 * can inspect the underlying media players. Playback, network and the main looper run apart, so
 * tests wait with waitFor, which advances virtual time and sleeps in real time until a condition
 * holds. Popup lists and gesture state are reached by reflection on private fields.
 */
package com.zenrira.demo.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.config.ApiHost;
import app.endpoint.ApiEndpoints;
import com.valrito.xkdc.PlayerAty;
import com.zenrira.demo.PlayParams;
import com.zenrira.demo.video.controller.PlayerStatusLayout;
import com.zenrira.demo.video.k.MoreVideoGroup;
import com.zenrira.video.R;
import com.zenrira.warrior.core.CoreSdk;
import com.zenrira.warrior.core.env.Environment;
import env.config.EnvironmentConfig;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.server.StubServers;
import video.player.VideoPlayerTest.SpeedShadow;

/**
 * SpeedShadow replaces the media player shadow so the playback speed set by the speed menu can be
 * read back through getPlaybackParams.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SpeedShadow.class)
public class PlayerScreenTest {
    /**
     * Passed both to the stub server and to PlayParams.token, so the two agree.
     */
    private static final String TOKEN = "screen-token";
    /**
     * Shared by all tests: the first setUp starts it, and stopServer stops it once and clears it
     * so a later run of the class starts a new one.
     */
    private static StubServers server;
    /**
     * Every media player shadow created during the test, in creation order, so the last entry is
     * the most recent player.
     */
    private final List<SpeedShadow> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = StubServers.start(0, new File("stubs/media"), TOKEN);
        }
        // Initialised in every test because Robolectric gives each test a new application
        // instance.
        CoreSdk.init(new CoreSdk.SdkBuilder(RuntimeEnvironment.getApplication()));
        EnvironmentConfig.setEnvironment(Environment.TEST);
        ApiHost.testUrl = server.baseUrl();
        ApiEndpoints.testUrl = server.baseUrl();
        // Default media lasts 60 000 ms; the screen-off test overrides it with 3 000 ms.
        media(60000);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add((SpeedShadow) shadow));
        PlayParams.tencentId = "tenant-1";
        PlayParams.userId = "user-1";
        PlayParams.token = TOKEN;
        // Matches the /files/m1001/ paths registered by media(); the error test swaps in m404.
        PlayParams.mediaId = "m1001";
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    /**
     * Playlist URL for one definition, e.g. lhd gives baseUrl + /files/m1001/lhd/index.m3u8.
     */
    private static String url(String res) {
        return server.baseUrl() + "/files/m1001/" + res + "/index.m3u8";
    }

    /**
     * Registers the same duration and a 100 ms preparation delay for both definitions, lud and
     * lhd, so a switch can prepare either one.
     */
    private static void media(int duration) {
        for (String res : new String[]{"lud", "lhd"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(res)),
                    new ShadowMediaPlayer.MediaInfo(duration, 100));
        }
    }

    /**
     * Launches the player for streamed playback from the given offset in seconds; setup() brings
     * the activity to resumed before returning.
     */
    private static PlayerAty launch(int seekSeconds) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayerAty.class)
                .putExtra("LOCAL_FILE_PATH", "").putExtra("IS_LOCAL", false)
                .putExtra("SEEK_SECONDS", seekSeconds);
        return Robolectric.buildActivity(PlayerAty.class, intent).setup().get();
    }

    /**
     * Gives up after 10 s of wall time. Each round runs 100 ms of virtual main-looper time, then
     * sleeps 10 ms of real time so background threads can post their results to the looper.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * Runs only the tasks already due, without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A press and a release 20 ms apart at (100, 100), then idling for thenMillis: 1000 lets a
     * pending single tap resolve, while 100 keeps two taps inside the double-tap window.
     */
    private static void tap(View view, long thenMillis) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(thenMillis));
    }

    /** A one-finger swipe from (x1, y1) to (x2, y2) in five moves, then a pause past double-tap. */
    private static void swipe(View view, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        // Move i puts the pointer i/5 of the way along; for x from 0.2w to 0.7w the third move is
        // at 0.2w + 0.5w * 3/5 = 0.5w. Moves are 20 ms apart and the release comes at 120 ms.
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** The list of the popup that the player view holds in the given field. */
    private static RecyclerView popupList(BSYVideoPlayView player, String field) {
        // Idled first so a popup opened by the last click is attached; the popup object is a
        // private field, and its list is its own recyclerView field.
        idle();
        Object popup = ReflectionHelpers.getField(player, field);
        return ReflectionHelpers.getField(popup, "recyclerView");
    }

    /**
     * Reads the text of each row the list has laid out, casting each row to TextView, so it suits
     * the definition and speed lists.
     */
    private static List<String> labels(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    /**
     * Current state of the status overlay, e.g. loading, paused, completed or error.
     */
    private static int status(BSYVideoPlayView player) {
        return ((PlayerStatusLayout) player.findViewById(R.id.player_status_layout)).getCurStatus();
    }

    @Test
    public void playsAndSwitchesDefinitionAndSpeed() throws Exception {
        // Starting at 5 s, the overlay shows loading until the player reports playing, then
        // nothing.
        BSYVideoPlayView player = launch(5).player;
        assertEquals(PlayerStatusLayout.STATUS_LOADING, status(player));
        waitFor(player::isPlaying);
        assertEquals(PlayerStatusLayout.STATUS_NONE, status(player));
        assertTrue(player.getCurrentPosition() >= 5000);
        // The first definition, 超清, is selected when playback starts.
        assertEquals("超清", text(player, R.id.player_controller_definition));
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_controller_top).getVisibility());

        click(player, R.id.player_controller_definition);
        RecyclerView list = popupList(player, "currentPopup");
        assertEquals(Arrays.asList("超清", "高清"), labels(list));
        // Picking the second entry announces the change in the toast tips, then playback resumes
        // on the lhd URL and keeps the 5 s position.
        list.getChildAt(1).performClick();
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_toast_tips).getVisibility());
        assertTrue(text(player, R.id.player_toast_tips).contains("高清"));
        // Taken right after the switch; it is expected to be the player that loads lhd and later
        // receives the speed change.
        SpeedShadow first = players.get(players.size() - 1);
        waitFor(() -> player.isPlaying() && "高清".equals(text(player, R.id.player_controller_definition)));
        assertEquals(DataSource.toDataSource(url("lhd")), first.getDataSource());
        assertTrue(player.getCurrentPosition() >= 5000);

        click(player, R.id.player_controller_speed);
        list = popupList(player, "currentPopup");
        // The fifth speed entry is x 1.5; choosing it sets that player's speed to 1.5 and playback
        // keeps running.
        assertEquals("x 1.5", labels(list).get(4));
        list.getChildAt(4).performClick();
        assertTrue(text(player, R.id.player_toast_tips).contains("1.5"));
        assertEquals(1.5f, first.getPlaybackParams().getSpeed(), 0f);
        assertTrue(player.isPlaying());

        // A single tap shows or hides the controls; a double tap pauses.
        View controller = player.findViewById(R.id.player_media_controller);
        View top = player.findViewById(R.id.player_controller_top);
        // Recorded because the clicks above may have changed the controls' visibility; the tap
        // must flip it either way.
        int before = top.getVisibility();
        tap(controller, 1000);
        assertEquals(before == View.VISIBLE ? View.GONE : View.VISIBLE, top.getVisibility());
        // Two taps 100 ms apart form a double tap, which pauses.
        tap(controller, 100);
        tap(controller, 100);
        assertFalse(player.isPlaying());
    }

    @Test
    public void swipesSeekBrightenAndRaiseVolumeUnlessLocked() throws Exception {
        PlayerAty aty = launch(5);
        BSYVideoPlayView player = aty.player;
        waitFor(player::isPlaying);
        View controller = player.findViewById(R.id.player_media_controller);
        // Sizes of the laid-out controller; every swipe point below is a fraction of them, so the
        // left and right halves and vertical distances depend on these values.
        int w = controller.getWidth();
        int h = controller.getHeight();
        AudioManager audio = (AudioManager) aty.getSystemService(Context.AUDIO_SERVICE);

        int before = player.getCurrentPosition();
        // A horizontal swipe across half the width, 0.2w to 0.7w, is expected to move the position
        // 30 000 ms forward, within 1 500 ms to allow for playback during the swipe.
        swipe(controller, w * 0.2f, h * 0.5f, w * 0.7f, h * 0.5f);
        assertEquals(before + 30000, player.getCurrentPosition(), 1500);

        float brightness = aty.getWindow().getAttributes().screenBrightness;
        // A negative window brightness means no override is set yet, so the screen follows the
        // system setting.
        assertTrue(brightness < 0);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // An upward swipe on the left side over half the height, 0.8h to 0.3h, changes brightness
        // and leaves the volume alone. Brightness is expected at 128/255 + 0.5, about 1.002.
        swipe(controller, w * 0.25f, h * 0.8f, w * 0.25f, h * 0.3f);
        assertEquals(128 / 255f + 0.5f, aty.getWindow().getAttributes().screenBrightness, 0.02f);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // On the right side, a quarter-height upward swipe, 0.8h to 0.55h, raises the music volume
        // by a quarter of its maximum, rounded; with a maximum of 15 that is round(3.75) = 4
        // steps.
        swipe(controller, w * 0.75f, h * 0.8f, w * 0.75f, h * 0.55f);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(volume + Math.round(max * 0.25f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Locking goes through setLocked on the controller's private gestureListener, reached by
        // reflection.
        Object gestures = ReflectionHelpers.getField(controller, "gestureListener");
        ReflectionHelpers.callInstanceMethod(gestures, "setLocked",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        before = player.getCurrentPosition();
        swipe(controller, w * 0.2f, h * 0.5f, w * 0.7f, h * 0.5f);
        swipe(controller, w * 0.75f, h * 0.8f, w * 0.75f, h * 0.3f);
        // While locked neither swipe acts: the position moves only by ordinary playback over the
        // two 500 ms pauses, about 1 000 ms. The volume stays where the earlier swipe left it.
        assertEquals(before + 1000, player.getCurrentPosition(), 500);
        assertEquals(volume + Math.round(max * 0.25f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void screenOffPausesOnceThenCompletesAndReplays() throws Exception {
        // Three-second media, so completion comes well within waitFor's 10 s limit.
        media(3000);
        PlayerAty aty = launch(0);
        BSYVideoPlayView player = aty.player;
        waitFor(player::isPlaying);

        // The screen-off broadcast is expected to pause playback and show the paused overlay.
        aty.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertEquals(PlayerStatusLayout.STATUS_PAUSED, status(player));
        assertFalse(player.isPlaying());
        click(player, R.id.player_status_resume);
        assertEquals(PlayerStatusLayout.STATUS_NONE, status(player));
        assertTrue(player.isPlaying());
        // After a resume through the status layout, screen-off no longer pauses.
        aty.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(player.isPlaying());

        // Completion is reached by ordinary playback; replay passes through loading before playing
        // again.
        waitFor(() -> status(player) == PlayerStatusLayout.STATUS_COMPLETED);
        player.findViewById(R.id.player_status_replay).performClick();
        assertEquals(PlayerStatusLayout.STATUS_LOADING, status(player));
        waitFor(player::isPlaying);

        // The back button finishes the activity.
        click(player, R.id.player_controller_back);
        assertTrue(aty.isFinishing());
    }

    @Test
    public void unknownMediaShowsErrorAndRetryFetchesAgain() throws Exception {
        // An id the stub does not know, so loading ends in the error overlay with the message and
        // a disabled controller.
        PlayParams.mediaId = "m404";
        PlayerAty aty = launch(0);
        BSYVideoPlayView player = aty.player;
        waitFor(() -> status(player) == PlayerStatusLayout.STATUS_ERROR);
        assertEquals(aty.getString(R.string.bsyv_p_error_tips), text(player, R.id.player_status_error_msg));
        assertFalse(player.findViewById(R.id.player_media_controller).isEnabled());

        // Without definitions the menu only toasts.
        click(player, R.id.player_controller_definition);
        assertEquals(aty.getString(R.string.bsyv_p_not_definitions), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ReflectionHelpers.getField(player, "currentPopup"));

        // Retry goes back to loading and, with the same id, fails again.
        player.findViewById(R.id.player_status_retry).performClick();
        assertEquals(PlayerStatusLayout.STATUS_LOADING, status(player));
        waitFor(() -> status(player) == PlayerStatusLayout.STATUS_ERROR);

        click(player, R.id.player_status_back);
        assertTrue(aty.isFinishing());
    }

    /**
     * Builds a chapter group by reflection on its private fields; lockStatus 1 marks it locked.
     * The children are copied into an ArrayList so the list can grow, unlike the fixed-size
     * Arrays.asList.
     */
    private static MoreVideoGroup group(String id, int lockStatus, MoreVideoGroup.MoreVideoItem... children) {
        MoreVideoGroup group = new MoreVideoGroup();
        ReflectionHelpers.setField(group, "groupId", id);
        ReflectionHelpers.setField(group, "title", "章节 " + id);
        ReflectionHelpers.setField(group, "lockStatus", lockStatus);
        ReflectionHelpers.setField(group, "children", new ArrayList<>(Arrays.asList(children)));
        return group;
    }

    @Test
    public void moreVideosLoadEmptyGroupKeepLockedClosedAndPlayPick() throws Exception {
        PlayerAty aty = launch(0);
        BSYVideoPlayView player = aty.player;
        waitFor(player::isPlaying);
        MoreVideoGroup.MoreVideoItem lockedItem = new MoreVideoGroup.MoreVideoItem();
        lockedItem.setMediaId("m2");
        // g1 is unlocked and empty; g2 is locked and holds one child.
        player.setVideoBeanList(Arrays.asList(group("g1", 0), group("g2", 1, lockedItem)));
        List<String> asked = new ArrayList<>();
        // Replaces the group loader: it records which group was asked for and answers at once with
        // one unlocked lesson.
        aty.setGroupLoader((group, callback) -> {
            asked.add(group.getGroupId());
            callback.onResult("[{\"playing\":false,\"mediaId\":\"m1001\",\"mediaTitle\":\"第一课\",\"lockStatus\":0}]");
        });

        click(player, R.id.player_controller_more);
        RecyclerView list = popupList(player, "moreVideoPopup");
        // The locked group's header is tapped first; its content stays hidden and the loader is
        // not called.
        list.getChildAt(1).findViewById(R.id.tv_controller).performClick();
        idle();
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.ll_content).getVisibility());
        list.getChildAt(0).findViewById(R.id.tv_controller).performClick();
        idle();
        // Only the empty unlocked group was requested.
        assertEquals(Arrays.asList("g1"), asked);
        ViewGroup children = list.getChildAt(0).findViewById(R.id.ll_content);
        assertEquals(View.VISIBLE, children.getVisibility());
        assertEquals("第一课", text(children, R.id.tv_name));

        // Tapping the loaded lesson shows loading, then plays it with its title in the top bar.
        children.findViewById(R.id.tv_name).performClick();
        assertEquals(PlayerStatusLayout.STATUS_LOADING, status(player));
        waitFor(player::isPlaying);
        assertEquals("第一课", text(player, R.id.player_controller_title));
    }
}
