/*
 * Robolectric tests of local playback. A playlist is downloaded by M3u8Downloader from a
 * StubServers instance and played by a VideoPlayer through LocalProxyServer, which is checked to
 * serve the downloaded files, give back keys decrypted and refuse paths outside its folder. setUp
 * initialises CoreSdk and the TEST environment. It also makes every shadow MediaPlayer report the
 * same media info and records each shadow as it is created, so playerSource can read the source of
 * the newest player.
 */
package proxy;

import static org.junit.Assert.*;
import static video.player.VideoPlayerTest.waitFor;

import android.content.Context;

import app.config.ApiHost;
import app.download.M3u8Downloader;
import app.endpoint.ApiEndpoints;
import app.model.VideoDefinition;
import app.play.error.PlayException;
import com.zenrira.warrior.core.CoreSdk;
import com.zenrira.warrior.core.crypto.CryptoUtils;
import com.zenrira.warrior.core.env.Environment;
import env.config.EnvironmentConfig;
import media.db.MediaInfoDbManager;
import utils.KeyProvider;
import video.data.VideoData;
import video.player.PlayerFactory;
import video.player.VideoPlayer;
import video.player.VideoPlayerImpl;
import video.player.VideoPlayerTest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class LocalPlaybackTest {
    /**
     * One token is shared by the stub server, the downloader and PlayerFactory.
     */
    private static final String TOKEN = "local-token";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept in creation order, so the last entry belongs to the most recently made MediaPlayer.
     */
    private final List<ShadowMediaPlayer> shadows = new ArrayList<>();
    private Context context;
    /**
     * Counts onPrepared calls of every player made by newPlayer.
     */
    private int prepared;

    @Before
    public void setUp() throws Exception {
        VideoPlayerTest.freshReportManager();
        context = RuntimeEnvironment.getApplication();
        CoreSdk.init(new CoreSdk.SdkBuilder(context));
        EnvironmentConfig.setEnvironment(Environment.TEST);
        // In Robolectric's MediaInfo, this is a duration of 60000 ms and a preparation delay of
        // 100 ms, for every source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 100));
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadows.add(shadow));
    }

    /** Bypasses the HTTP cache that CoreSdk installs. */
    private static byte[] get(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setUseCaches(false);
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Unlike get, this reads only the status, so a 403 is returned rather than thrown.
     */
    private static int status(String url) throws IOException {
        return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
    }

    /** The URIs a media playlist names (key URIs and segments), in order. */
    private static List<String> names(String playlist) {
        List<String> names = new ArrayList<>();
        // Group 1 is a quoted URI attribute on a tag line; group 2 is a line that starts with
        // neither '#' nor whitespace. MULTILINE lets ^ match at every line start, so URI="k.key"
        // yields k.key and a line "a.ts" yields a.ts.
        Matcher m = Pattern.compile("URI=\"([^\"]+)\"|^([^#\\s]\\S*)", Pattern.MULTILINE).matcher(playlist);
        while (m.find()) {
            names.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return names;
    }

    /** The URL the device's player was given. */
    private String playerSource() throws Exception {
        // Reflection reads the field named dataSource of the newest shadow's DataSource.
        Field field = DataSource.class.getDeclaredField("dataSource");
        field.setAccessible(true);
        return (String) field.get(shadows.get(shadows.size() - 1).getDataSource());
    }

    private VideoPlayer newPlayer() {
        // The tenant and user match those in the downloader's VideoData.
        VideoPlayer player = PlayerFactory.create("tenant-local", TOKEN, "user-1");
        player.setOnPreparedListener(mp -> prepared++);
        return player;
    }

    @Test
    @Config(shadows = VideoPlayerTest.SpeedShadow.class)
    public void playsADownloadedPlaylistThroughTheProxy() throws Exception {
        // Both test URLs point at this server, so the TEST environment's requests reach it.
        StubServers server = StubServers.start(0, new File("stubs/media"), TOKEN);
        ApiHost.testUrl = server.baseUrl();
        ApiEndpoints.testUrl = server.baseUrl();
        File playlist = new File(tmp.getRoot(), "m1001/index.m3u8");
        M3u8Downloader downloader = new M3u8Downloader(TOKEN, new VideoData().setTenantId("tenant-local")
                .setUserId("user-1").setMediaId("m1001").setOutputFile(playlist)
                .setDefinition(VideoDefinition.LUD));
        // A one-element array lets the anonymous listener hand back either the error or the play
        // URL; waitFor polls until one is set.
        Object[] outcome = new Object[1];
        downloader.setListener(new M3u8Downloader.DownloadListener() {
            public void onProgress(int progress, long speed, long timeLength) { }
            public void onError(Throwable throwable) { outcome[0] = throwable; }
            public void onSuccess(String mediaId, String playUrl) { outcome[0] = playUrl; }
            public void onStatus(int code) { }
        });
        downloader.start();
        waitFor(() -> outcome[0] != null);
        // On success the play URL is the output file's absolute path; a throwable here fails the
        // equality.
        assertEquals(playlist.getAbsolutePath(), outcome[0]);

        VideoPlayer player = newPlayer();
        player.prepareLocal(context, "m1001", playlist.getPath(), null);
        String proxyUrl = playerSource();
        assertTrue(proxyUrl, proxyUrl.matches("http://127\\.0\\.0\\.1:\\d+/index\\.m3u8"));
        // With a null definition, the current one is the downloaded LUD.
        assertEquals(VideoDefinition.LUD, player.getCurrentDefinition());
        String videoId = MediaInfoDbManager.getInstance(context).queryVideoInfo("m1001").getVideoId();
        assertFalse(videoId.isEmpty());
        assertEquals(videoId, ((VideoPlayerImpl) player).getCurrentDefinitionInfo().getVideoId());

        // The local playlist, then for each file it names the stand-in's bytes, the key included.
        String local = new String(get(proxyUrl));
        // The proxy serves the local playlist unchanged.
        assertEquals(new String(Files.readAllBytes(playlist.toPath())), local);
        File served = new File("stubs/media/m1001/lud/hd");
        List<String> remoteNames = names(new String(Files.readAllBytes(new File(served, "video.m3u8").toPath())));
        List<String> localNames = names(local);
        assertEquals(remoteNames.size(), localNames.size());
        assertTrue(localNames.get(0).endsWith(".key"));
        // Pairs entries by index: the i-th local URI, resolved against the proxy URL's folder,
        // must return the bytes of the i-th file the stub serves.
        for (int i = 0; i < localNames.size(); i++) {
            assertArrayEquals(Files.readAllBytes(new File(served, remoteNames.get(i)).toPath()),
                    get(new URL(new URL(proxyUrl), localNames.get(i)).toString()));
        }

        player.prepare();
        // prepare is asynchronous, so the test waits for the first onPrepared.
        waitFor(() -> prepared == 1);
        player.start();
        assertTrue(player.isPlaying());
        // A refused speed change rebuilds the source, still through the proxy.
        VideoPlayerTest.SpeedShadow.refusals = 1;
        player.setSpeed(1.5f);
        // The rebuilt source is still the same proxy URL.
        assertEquals(proxyUrl, playerSource());
        waitFor(player::isPlaying);
        player.release();
        // Once the player is released, its proxy no longer answers.
        assertThrows(IOException.class, () -> get(proxyUrl));

        VideoPlayer other = newPlayer();
        // An explicit LHD is taken as the current definition, even though LUD was downloaded.
        other.prepareLocal(context, "m1001", playlist.getPath(), VideoDefinition.LHD);
        assertEquals(VideoDefinition.LHD, other.getCurrentDefinition());
        other.release();
        server.stop();
    }

    @Test
    public void decryptsKeysAndRefusesPathsOutsideTheFolder() throws Exception {
        File dir = tmp.newFolder("media");
        byte[] key = "0123456789abcdef".getBytes();
        // The key is stored encrypted with the app key, so the fetch at 1094 only matches if the
        // proxy decrypts it.
        Files.write(new File(dir, "k.key").toPath(),
                CryptoUtils.encrypt(CryptoUtils.parseKey(KeyProvider.getKey(context)), key));
        Files.write(new File(dir, "index.m3u8").toPath(), "#EXTM3U\n".getBytes());
        // secret.txt is in the parent of dir, so ../secret.txt from the proxy's folder would reach
        // it.
        Files.write(tmp.newFile("secret.txt").toPath(), "outside".getBytes());

        LocalProxyServer proxy = new LocalProxyServer();
        proxy.start();
        String url = proxy.getProxyUrl(new File(dir, "index.m3u8").getPath());
        // A second start must leave the already returned URL working, as the next fetch checks.
        proxy.start();
        assertArrayEquals(key, get(new URL(new URL(url), "k.key").toString()));
        String base = url.substring(0, url.lastIndexOf('/'));
        // Both the plain and the percent-encoded parent step are refused with 403.
        assertEquals(403, status(base + "/../secret.txt"));
        assertEquals(403, status(base + "/..%2Fsecret.txt"));
        proxy.stop();

        VideoPlayer player = newPlayer();
        // An empty media id, or an empty file path, makes prepareLocal throw PlayException.
        assertThrows(PlayException.class, () -> player.prepareLocal(context, "", dir.getPath(), null));
        assertThrows(PlayException.class, () -> player.prepareLocal(context, "m1001", "", null));
        player.release();
    }
}
