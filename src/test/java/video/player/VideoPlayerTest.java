package video.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static app.model.VideoDefinition.LHD;
import static app.model.VideoDefinition.LUD;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;

import app.config.ApiHost;
import app.endpoint.ApiEndpoints;
import app.model.VideoDefinition;
import app.play.error.PlayException;
import app.report.ReportManager;
import com.zenrira.warrior.core.CoreSdk;
import com.zenrira.warrior.core.env.Environment;
import env.config.EnvironmentConfig;
import exception.SdkException;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private static final String TOKEN = "play-token";
    private static StubServers server;
    private static int mark; // events that arrived before this test
    private final List<PlayException> errors = new ArrayList<>();
    private final List<ShadowMediaPlayer> shadows = new ArrayList<>();
    private int prepared;

    /** A device player that keeps the speed it is given, refusing changes while refusals > 0. */
    @Implements(MediaPlayer.class)
    public static class SpeedShadow extends ShadowMediaPlayer {
        public static int refusals;
        PlaybackParams params = new PlaybackParams().setSpeed(1f);

        @Implementation
        public PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            if (refusals-- > 0) {
                throw new IllegalStateException("speed refused");
            }
            params = p;
        }
    }

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = StubServers.start(0, new File("stubs/media"), TOKEN);
        }
        CoreSdk.init(new CoreSdk.SdkBuilder(app()));
        EnvironmentConfig.setEnvironment(Environment.TEST);
        ApiHost.testUrl = server.baseUrl();
        ApiEndpoints.testUrl = server.baseUrl();
        for (String res : new String[]{"lud", "lhd"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(res)), new ShadowMediaPlayer.MediaInfo(60000, 100));
        }
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadows.add(shadow));
        mark = server.events().size();
        freshReportManager();
    }

    /** The singleton's queue polls on the main looper, which Robolectric empties between tests. */
    public static void freshReportManager() throws Exception {
        Field instance = ReportManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        server = null;
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String url(String res) {
        return server.baseUrl() + "/files/m1001/" + res + "/index.m3u8";
    }

    private VideoPlayer prepare(String mediaId, String token, VideoDefinition definition) throws Exception {
        VideoPlayer player = PlayerFactory.create("tenant-play", token, "user-1");
        player.setOnPreparedListener(mp -> prepared++);
        player.setOnPlayerErrorListener((mp, e) -> errors.add(e));
        if (definition != null) {
            player.setDefaultDefinition(definition);
        }
        player.prepareByMediaId(app(), mediaId, null);
        player.prepare();
        int before = prepared + errors.size();
        waitFor(() -> prepared + errors.size() > before);
        return player;
    }

    /** Idles the paused main looper (timed messages included) until the condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    private static List<String> arrived(String type) {
        List<String> events = server.events();
        return events.subList(mark, events.size()).stream().filter(line -> line.startsWith(type + " "))
                .collect(Collectors.toList());
    }

    private void assertError(int index, String code) {
        assertTrue(errors.get(index).toString().contains("code=" + code + ","));
    }

    @Test
    public void playsOnlineMediaAndReportsEachAction() throws Exception {
        VideoPlayer player = prepare("m1001", TOKEN, null);
        ShadowMediaPlayer shadow = shadows.get(0);
        assertEquals(DataSource.toDataSource(url("lud")), shadow.getDataSource());
        assertEquals(LUD, player.getCurrentDefinition());
        assertEquals(Arrays.asList(LUD, LHD), player.getAvailableDefinitions());

        player.start();
        assertTrue(player.isPlaying());
        waitFor(() -> arrived("vod_player_start").size() == 1);
        // The heartbeat timer counts wall-clock seconds while playing; pause flushes the count.
        Thread.sleep(2600);
        player.pause();
        assertFalse(player.isPlaying());
        waitFor(() -> arrived("vod_player_pause").size() == 1 && arrived("vod_player_heartbeat").size() == 1);
        assertTrue(arrived("vod_player_heartbeat").get(0).matches(".*\"heartbeat\":[23],.*"));

        player.seekAndReport(61500);
        waitFor(() -> arrived("vod_player_move").size() == 1);
        assertTrue(arrived("vod_player_move").get(0).contains("\"endPosition\":\"61\""));

        player.switchDefinition(app(), LHD);
        waitFor(() -> prepared == 2);
        assertEquals(LHD, player.getCurrentDefinition());
        assertEquals(DataSource.toDataSource(url("lhd")), shadow.getDataSource());

        player.start();
        player.release();
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
        assertEquals(List.of(), player.getAvailableDefinitions());
        waitFor(() -> arrived("vod_player_pause").size() == 2);
    }

    @Test
    @Config(shadows = SpeedShadow.class)
    public void speedChangeIsReportedOrReplayedFromTheSavedPosition() throws Exception {
        VideoPlayer player = prepare("m1001", TOKEN, null);
        SpeedShadow shadow = (SpeedShadow) shadows.get(0);
        player.start();
        player.setSpeed(1.25f);
        assertEquals(1.25f, shadow.params.getSpeed(), 0f);
        waitFor(() -> arrived("vod_player_speed").size() == 1);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        int saved = player.getCurrentPosition();
        assertTrue(saved > 0);
        SpeedShadow.refusals = 1;
        player.setSpeed(1.5f);
        assertFalse(player.isPlaying());
        waitFor(() -> arrived("vod_player_speed").size() == 2);
        assertTrue(arrived("vod_player_speed").get(1).contains("\"speed\":\"1.5\""));
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= saved);
        assertEquals(1.5f, shadow.params.getSpeed(), 0f);
        assertEquals(1, prepared);
        player.release();
    }

    @Test
    public void definitionRules() throws Exception {
        VideoPlayer player = prepare("m1001", TOKEN, LHD);
        assertEquals(LHD, player.getCurrentDefinition());
        assertThrows(PlayException.class, () -> player.switchDefinition(app(), VideoDefinition.LSD));
        assertEquals(LHD, player.getCurrentDefinition());
        assertEquals(DataSource.toDataSource(url("lhd")), shadows.get(0).getDataSource());
        player.release();

        VideoPlayer other = prepare("m1001", TOKEN, VideoDefinition.ORG);
        assertTrue(other.getAvailableDefinitions().contains(other.getCurrentDefinition()));
        other.release();
    }

    @Test
    public void errorsReachTheListenerWithTheirCode() throws Exception {
        prepare("no-such-media", TOKEN, null).release();
        assertError(0, "MEDIA_NOT_FIND");
        prepare("m1001", "bad-token", null).release();
        assertError(1, "TOKEN_INVALID");
        waitFor(() -> arrived("study_watch_video_error").size() == 2);

        VideoPlayer empty = PlayerFactory.create("tenant-play", TOKEN, "user-1");
        empty.setOnPlayerErrorListener((mp, e) -> errors.add(e));
        empty.prepareByMediaId(app(), "", null);
        empty.prepare();
        assertError(2, "PLAY_ERROR");
        empty.release();
        assertEquals(0, prepared);

        assertThrows(SdkException.class, () -> PlayerFactory.create("tenant-play", "", "user-1"));
        assertThrows(SdkException.class, () -> PlayerFactory.create("", TOKEN, "user-1"));
    }
}
