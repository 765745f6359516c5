/*
 * Drives M3u8Downloader end to end against StubServers under Robolectric, checking the rewritten
 * playlist, the segment bytes, the encrypted key file, the saved VideoInfo, the status and
 * progress callbacks, and the reported events. Downloader tasks run on a one-thread pool installed
 * through ThreadUtils.setExecutor, while callbacks and reports arrive through the main looper, so
 * await and awaitWorker run that looper. atFirstChunk fixes pause timing by hooking ShadowLog
 * output and running an action on the worker at the first chunk log. Other tests cover resuming
 * with Range requests, a pause-and-start race, absolute and nested playlists, a server that
 * ignores Range, failures, and argument checks.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenrira.warrior.core.CoreSdk;
import com.zenrira.warrior.core.crypto.CryptoUtils;
import com.zenrira.warrior.core.env.Environment;
import com.zenrira.warrior.core.thread.ThreadUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.InetSocketAddress;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.config.ApiHost;
import app.endpoint.ApiEndpoints;
import app.model.VideoDefinition;
import app.report.ReportManager;
import env.config.EnvironmentConfig;
import exception.SdkException;
import media.db.MediaInfoDbManager;
import media.model.VideoInfo;
import stub.server.StubServers;
import util.Md5Util;
import utils.KeyProvider;
import video.data.VideoData;

@RunWith(RobolectricTestRunner.class)
public class M3u8DownloaderTest {
    /**
     * Passed both to the stub and to every downloader.
     */
    private static final String TOKEN = "tok";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * One worker runs the downloader's tasks in order, which awaitWorker relies on.
     */
    private final ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    /**
     * Collected from the listener in call order, together with progress.
     */
    private final List<Integer> statuses = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    private StubServers stub;
    private String success;
    private Throwable error;

    /** The report queue lives on the main looper, which Robolectric clears per test. */
    private static void resetReports() throws Exception {
        // Clearing the singleton by reflection makes the next use build a fresh ReportManager
        // instead of reusing one bound to the cleared looper.
        Field instance = ReportManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Before
    public void setUp() throws Exception {
        resetReports();
        // Runs after the report reset, with debug on, once per test.
        CoreSdk.init(new CoreSdk.SdkBuilder(context).setDebug(true));
        // Routes ThreadUtils work to pool so the tests can wait on it; tearDown passes null again.
        ThreadUtils.setExecutor(pool);
        EnvironmentConfig.setEnvironment(Environment.TEST);
    }

    @After
    public void tearDown() throws Exception {
        resetReports();
        // Detaches any atFirstChunk hook left by the test.
        ShadowLog.stream = null;
        ThreadUtils.setExecutor(null);
        // shutdownNow interrupts a worker that is still running, so no download carries into the
        // next test.
        pool.shutdownNow();
        if (stub != null) {
            stub.stop();
        }
    }

    private void serve(File mediaDir) throws Exception {
        stub = StubServers.start(0, mediaDir, TOKEN);
        // Both hosts point at the one stub, which serves media and records report events.
        ApiHost.testUrl = stub.baseUrl();
        ApiEndpoints.testUrl = stub.baseUrl();
    }

    /** Makes the folder under media/mediaId, beside the media's title; returns it. */
    private File newMedia(String mediaId, String folder) throws Exception {
        // The tree is media/<id>/<folder>, with title.txt in media/<id>, under the temporary root
        // that serve is given.
        File dir = new File(tmp.getRoot(), "media/" + mediaId + "/" + folder);
        assertTrue(dir.mkdirs());
        Files.write(new File(tmp.getRoot(), "media/" + mediaId + "/title.txt").toPath(), mediaId.getBytes(StandardCharsets.UTF_8));
        return dir;
    }

    /**
     * Each downloader gets tenant t-<mediaId> and user u1, and its listener writes into this
     * test's fields; with a null definition the first test ends up with lud.
     */
    private M3u8Downloader downloader(String mediaId, File out, VideoDefinition definition) {
        M3u8Downloader downloader = new M3u8Downloader(TOKEN, new VideoData().setTenantId("t-" + mediaId)
                .setUserId("u1").setMediaId(mediaId).setOutputFile(out).setDefinition(definition));
        downloader.setListener(new M3u8Downloader.DownloadListener() {
            public void onProgress(int p, long speed, long timeLength) {
                progress.add(p);
            }

            public void onError(Throwable throwable) {
                error = throwable;
            }

            public void onSuccess(String mediaId, String playUrl) {
                success = mediaId + " " + playUrl;
            }

            public void onStatus(int code) {
                statuses.add(code);
            }
        });
        return downloader;
    }

    /**
     * Tries for up to 300 rounds of 100 ms looper time plus a 20 ms real sleep, then fails if the
     * condition still does not hold.
     */
    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits until the worker has run every task handed to it so far. */
    private void awaitWorker() throws Exception {
        // An empty task queued behind all earlier ones on the single-thread pool finishes only
        // after them; idle then delivers what they posted to the main looper.
        pool.submit(() -> { }).get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The segment downloader logs its first chunk on the worker: the action runs right there, once. */
    private static void atFirstChunk(Runnable action) {
        // An array so the anonymous stream can change it; it makes the action run only for the
        // first matching line.
        boolean[] done = {false};
        // ShadowLog writes each log line to this stream on the thread that logged it, so the
        // action runs on the worker in the middle of the download.
        ShadowLog.stream = new PrintStream(new OutputStream() {
            private final StringBuilder line = new StringBuilder();

            @Override
            public void write(int b) {
                // Each byte becomes one char, which is enough to match the ASCII marker.
                line.append((char) b);
                if (b == '\n') {
                    if (line.indexOf("download file progress") >= 0 && !done[0]) {
                        done[0] = true;
                        action.run();
                    }
                    line.setLength(0);
                }
            }
        }, true);
    }

    private static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadsNestedPlaylistWithEncryptedKey() throws Exception {
        // Uses the fixed stub tree, where m1001 has a variant under lud/hd with segments and
        // key.key.
        serve(new File("stubs/media"));
        File out = new File(tmp.getRoot(), "m1001/index.m3u8");
        File lud = new File("stubs/media/m1001/lud/hd");
        downloader("m1001", out, null).start();
        await(() -> success != null || error != null);

        assertEquals("m1001 " + out.getAbsolutePath(), success);
        // A run without a pause reports exactly these two statuses.
        assertEquals(List.of(2, 4), statuses);
        // Progress must never go back.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
        // The saved video id is <mediaId>-<resolution>, here m1001-lud.
        VideoInfo saved = MediaInfoDbManager.getInstance(context).queryVideoInfo("m1001");
        assertEquals("m1001-lud", saved.getVideoId());
        assertEquals("lud", saved.getResolution());
        String playlist = new String(read(out), StandardCharsets.UTF_8);
        for (String segment : new String[]{"seg0.ts", "seg1.ts", "seg2.ts"}) {
            // A local name is the MD5 of the name as written in the playlist plus the original
            // extension, e.g. md5("seg0.ts") + ".ts".
            String local = Md5Util.md5(segment) + ".ts";
            assertArrayEquals(read(new File(lud, segment)), read(new File(out.getParentFile(), local)));
            // The surrounding newlines make sure the name stands on its own playlist line.
            assertTrue(playlist.contains("\n" + local + "\n"));
        }
        String keyName = Md5Util.md5("key.key") + ".key";
        // The key's URI attribute is rewritten to the hashed local name as well.
        assertTrue(playlist.contains("URI=\"" + keyName + "\""));
        byte[] stored = read(new File(out.getParentFile(), keyName));
        byte[] original = read(new File(lud, "key.key"));
        // Reading both as ISO-8859-1 maps every byte to a char; the raw key bytes must not appear
        // anywhere in the stored file.
        assertFalse(new String(stored, StandardCharsets.ISO_8859_1).contains(new String(original, StandardCharsets.ISO_8859_1)));
        // Decrypting with this install's key gives back the original, the same path
        // LocalProxyServer takes when it serves the key.
        assertArrayEquals(original, CryptoUtils.decrypt(CryptoUtils.parseKey(KeyProvider.getKey(context)), stored));
        // No original segment or key name is left in the rewritten playlist.
        assertFalse(playlist.contains("seg0.ts") || playlist.contains("key.key"));
        String events = stub.events().toString();
        // Both the add and completed events must have been recorded, with the saved video id.
        assertTrue(events, events.contains("vod_download_add {") && events.contains("vod_download_completed {"));
        assertTrue(events, events.contains("\"videoId\":\"m1001-lud\""));
    }

    @Test
    public void pauseStopsInsideASegmentAndStartResumesItWithARange() throws Exception {
        File media = tmp.newFolder("media");
        File lud = new File(media, "m2/lud");
        File lhd = new File(media, "m2/lhd");
        assertTrue(lud.mkdirs() && lhd.mkdirs());
        Files.write(new File(media, "m2/title.txt").toPath(), "Resume".getBytes(StandardCharsets.UTF_8));
        // The lud variant lists a segment that does not exist, so the test only passes if
        // VideoDefinition.LHD selects lhd.
        Files.write(new File(lud, "index.m3u8").toPath(), "#EXTM3U\nnone.ts\n".getBytes(StandardCharsets.UTF_8));
        // 3 MiB keeps the download running when the first chunk log fires the pause.
        byte[] big = new byte[3 * 1024 * 1024];
        new Random(1).nextBytes(big);
        Files.write(new File(lhd, "big.ts").toPath(), big);
        Files.write(new File(lhd, "small.ts").toPath(), new byte[]{1, 2, 3});
        serve(media);
        // small.ts is given as an absolute URL, built after the stub starts because the port is
        // only known then.
        String small = stub.baseUrl() + "/files/m2/lhd/small.ts";
        Files.write(new File(lhd, "index.m3u8").toPath(), ("#EXTM3U\n#EXTINF:1,\nbig.ts\n#EXTINF:1,\n" + small + "\n")
                .getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "out/index.m3u8");
        M3u8Downloader downloader = downloader("m2", out, VideoDefinition.LHD);
        // The pause runs on the worker during the first chunk, so it stops inside big.ts.
        atFirstChunk(downloader::pause);
        downloader.start();
        // Waits for the status 3 callback, then for the worker to finish the task it paused.
        await(() -> statuses.contains(3));
        awaitWorker();

        // The unfinished segment sits beside the output under its hashed name plus .downloading.
        File partial = new File(out.getParentFile(), Md5Util.md5("big.ts") + ".ts.downloading");
        long offset = partial.length();
        assertTrue("partial " + offset, offset > 0 && offset < big.length);
        assertEquals(3, downloader.getState());
        // No playlist exists at the output path while the download is paused.
        assertFalse(out.exists());
        assertEquals(1, stub.rangeRequests());
        // Marks the kept bytes: a resume keeps them and asks only for the rest.
        try (RandomAccessFile file = new RandomAccessFile(partial, "rw")) {
            // If the resume fetched from byte 0 instead, got[0] below would hold the original byte
            // again.
            file.write(~big[0]);
        }
        // Removes the logging hook before resuming.
        ShadowLog.stream = null;
        downloader.start();
        await(() -> success != null || error != null);

        assertEquals("m2 " + out.getAbsolutePath(), success);
        // The resumed run reports its statuses again after the paused one, so the list holds both
        // runs.
        assertEquals(List.of(2, 3, 2, 4), statuses);
        assertEquals(3, stub.rangeRequests());
        byte[] got = read(new File(out.getParentFile(), Md5Util.md5("big.ts") + ".ts"));
        assertEquals((byte) ~big[0], got[0]);
        // The expected content is the original with the marked first byte, i.e. the kept prefix
        // plus the fetched rest.
        big[0] = (byte) ~big[0];
        assertArrayEquals(big, got);
        // The absolute segment is named by the MD5 of its full URL, not of its file name.
        assertArrayEquals(new byte[]{1, 2, 3}, read(new File(out.getParentFile(), Md5Util.md5(small) + ".ts")));
        // The saved resolution follows the chosen definition.
        assertEquals("lhd", MediaInfoDbManager.getInstance(context).queryVideoInfo("m2").getResolution());
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void aStartRightAfterPauseLeavesOneWorker() throws Exception {
        File lud = newMedia("m4", "lud");
        Files.write(new File(lud, "index.m3u8").toPath(), "#EXTM3U\n#EXTINF:1,\nbig.ts\n".getBytes(StandardCharsets.UTF_8));
        byte[] big = new byte[3 * 1024 * 1024];
        new Random(2).nextBytes(big);
        Files.write(new File(lud, "big.ts").toPath(), big);
        serve(new File(tmp.getRoot(), "media"));
        // Two threads let a second worker start while the first is still inside the segment.
        ThreadPoolExecutor two = new ThreadPoolExecutor(2, 2, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        ThreadUtils.setExecutor(two);
        File out = new File(tmp.getRoot(), "race/index.m3u8");
        M3u8Downloader downloader = downloader("m4", out, null);
        // The user pauses and starts again before the worker reaches its next check.
        atFirstChunk(() -> {
            // Both calls run on the first worker thread, in the middle of its chunk loop.
            downloader.pause();
            downloader.start();
        });
        downloader.start();
        await(() -> success != null || error != null);
        // Shutting down and waiting lets any second worker finish, and the extra looper runs
        // deliver its late callbacks before the counts below.
        two.shutdown();
        assertTrue(two.awaitTermination(30, TimeUnit.SECONDS));
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }

        // The same statuses as a normal pause and resume, plus a single completion event, show
        // that only one worker finished the download.
        assertEquals(List.of(2, 3, 2, 4), statuses);
        assertEquals(1, stub.events().stream().filter(e -> e.startsWith("vod_download_completed ")).count());
        assertArrayEquals(big, read(new File(out.getParentFile(), Md5Util.md5("big.ts") + ".ts")));
    }

    @Test
    public void absoluteVariantsUnencryptedKeysBlankLinesAndNumberedSegments() throws Exception {
        // The variant playlist goes in lud/hd, and the master playlist written below goes in lud.
        File hd = newMedia("m3", "lud/hd");
        // The METHOD=NONE key tag, the blank line and ENDLIST must come through unchanged; only
        // segment lines are rewritten.
        String nested = "#EXTM3U\n#EXT-X-KEY:METHOD=NONE\n#EXTINF:1,\n1.ts\n\n#EXTINF:1,\n11.ts\n#EXT-X-ENDLIST\n";
        Files.write(new File(hd, "video.m3u8").toPath(), nested.getBytes(StandardCharsets.UTF_8));
        Files.write(new File(hd, "1.ts").toPath(), new byte[]{1});
        Files.write(new File(hd, "11.ts").toPath(), new byte[]{11, 11});
        serve(new File(tmp.getRoot(), "media"));
        // The variant is referenced by an absolute URL after #EXT-X-STREAM-INF.
        Files.write(new File(hd.getParentFile(), "index.m3u8").toPath(), ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=1\n"
                + stub.baseUrl() + "/files/m3/lud/hd/video.m3u8\n").getBytes(StandardCharsets.UTF_8));
        File out = new File(tmp.getRoot(), "m3/index.m3u8");
        downloader("m3", out, null).start();
        await(() -> success != null || error != null);

        assertEquals("m3 " + out.getAbsolutePath(), success);
        String one = Md5Util.md5("1.ts") + ".ts";
        String eleven = Md5Util.md5("11.ts") + ".ts";
        // Including the newlines keeps the 1.ts replacement from touching 11.ts; the output equals
        // the rewritten variant playlist, not the master.
        assertEquals(nested.replace("\n1.ts\n", "\n" + one + "\n").replace("\n11.ts\n", "\n" + eleven + "\n"),
                new String(read(out), StandardCharsets.UTF_8));
        assertArrayEquals(new byte[]{1}, read(new File(out.getParentFile(), one)));
        assertArrayEquals(new byte[]{11, 11}, read(new File(out.getParentFile(), eleven)));
    }

    @Test
    public void aServerThatIgnoresTheRangeIsWrittenFromTheStart() throws Exception {
        byte[] body = "0123456789".getBytes(StandardCharsets.UTF_8);
        // A plain JDK server that answers 200 with the whole body whatever Range is sent.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            File dir = tmp.newFolder("segments");
            // A leftover five-byte partial file, as a paused download would leave.
            Files.write(new File(dir, "seg.ts.downloading").toPath(), "01234".getBytes(StandardCharsets.UTF_8));
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/seg.ts";
            assertTrue(new HttpSegmentDownloader(url, dir, "seg.ts").download());
            // The file must equal the body exactly, so the partial bytes were dropped; appending
            // the full body after them would have given 15 bytes.
            assertArrayEquals(body, read(new File(dir, "seg.ts")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void badPlaylistsAndHttpErrorsFailWithState5() throws Exception {
        File media = tmp.newFolder("media");
        // Each case is a media id and its lud playlist: no #EXTM3U header, an AES-128 key without
        // a URI, a segment the stub cannot serve, and a nested playlist the stub cannot serve.
        String[][] cases = {
                {"noHeader", "#EXT-X-VERSION:3\na.ts\n"},
                {"keyWithoutUri", "#EXTM3U\n#EXT-X-KEY:METHOD=AES-128\na.ts\n"},
                {"missingSegment", "#EXTM3U\nmissing.ts\n"},
                {"missingNested", "#EXTM3U\nmissing/index.m3u8\n"},
        };
        for (String[] c : cases) {
            File dir = new File(media, c[0] + "/lud");
            assertTrue(dir.mkdirs());
            Files.write(new File(media, c[0] + "/title.txt").toPath(), c[0].getBytes(StandardCharsets.UTF_8));
            Files.write(new File(dir, "index.m3u8").toPath(), c[1].getBytes(StandardCharsets.UTF_8));
        }
        serve(media);
        for (String[] c : cases) {
            // Cleared for each case so await waits for this downloader's own error.
            error = null;
            M3u8Downloader downloader = downloader(c[0], new File(tmp.getRoot(), c[0] + "/index.m3u8"), null);
            downloader.start();
            await(() -> error != null);
            assertEquals(c[0], 5, downloader.getState());
        }
        // No case may report success.
        assertEquals(null, success);
    }

    @Test
    public void missingArgumentsThrowAtConstruction() {
        File out = new File(tmp.getRoot(), "x/index.m3u8");
        // Each one lacks one of the media id, the output file or the tenant id.
        VideoData[] bad = {
                new VideoData().setTenantId("t").setOutputFile(out),
                new VideoData().setTenantId("t").setMediaId("m1001"),
                new VideoData().setMediaId("m1001").setOutputFile(out),
        };
        for (VideoData data : bad) {
            try {
                new M3u8Downloader(TOKEN, data);
                fail(data.toString());
            } catch (SdkException expected) {
                assertNotNull(expected.getMessage());
            }
        }
        try {
            // An empty token is rejected as well.
            new M3u8Downloader("", new VideoData().setTenantId("t").setMediaId("m1001").setOutputFile(out));
            fail("empty token");
        } catch (SdkException expected) {
            assertNotNull(expected.getMessage());
        }
    }
}
