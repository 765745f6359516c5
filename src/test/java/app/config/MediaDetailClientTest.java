/*
 * Runs MediaDetailClient against StubServers under Robolectric. setUp starts a stub on a free port
 * serving stubs/media with token tok, switches the environment to TEST and points ApiHost at the
 * stub. The tests check the parsed details from the blocking and async calls, server error codes,
 * a rejected token, and that cancelRequests stops any callback. Async results arrive through the
 * main looper, so Result.await runs that looper while it polls.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenrira.warrior.core.env.Environment;
import com.zenrira.warrior.core.http.Callback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import env.config.EnvironmentConfig;
import exception.ServerException;
import media.model.MediaInfo;
import media.model.VideoInfo;
import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MediaDetailClientTest {
    private StubServers stub;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, and baseUrl then reports it.
        stub = StubServers.start(0, new File("stubs/media"), "tok");
        EnvironmentConfig.setEnvironment(Environment.TEST);
        // testUrl is static, so each test points it at the stub started for that test.
        ApiHost.testUrl = stub.baseUrl();
        MediaDetailClient.setAccessToken("tok");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void detailFromTheServerBlockingAndAsync() throws Exception {
        MediaDetailClient client = new MediaDetailClient();
        MediaInfo info = client.getMediaDetail("m1001");
        assertTrue(info.toString().contains("Sample lesson"));
        List<VideoInfo> videos = info.getMediaMetaInfo().getVideoGroup();
        assertEquals(2, videos.size());
        assertEquals("lud", videos.get(0).getResolution());
        // Play URLs are rooted at the stub's base URL, so the expected value depends on the port
        // picked in setUp.
        assertEquals(stub.baseUrl() + "/files/m1001/lhd/index.m3u8", videos.get(1).getPlayURL());
        assertTrue(videos.get(1).getSize() > 0);

        Result<MediaInfo> async = new Result<>();
        client.getMediaDetailAsync("m1001", async);
        async.await();
        // The async path must deliver the same data as the blocking call.
        assertEquals(info, async.value.get());
    }

    @Test
    public void serverCodesAndCancel() throws Exception {
        MediaDetailClient client = new MediaDetailClient();
        try {
            client.getMediaDetail("m404");
            fail();
        } catch (ServerException e) {
            // The blocking call reports a server code as ServerException; an unknown media id
            // gives -1004.
            assertEquals(-1004, e.getCode());
        }
        // The token is static, and one that differs from the stub's tok reaches the async callback
        // as code -1003.
        MediaDetailClient.setAccessToken("stale");
        Result<MediaInfo> denied = new Result<>();
        client.getMediaDetailAsync("m1001", denied);
        denied.await();
        assertEquals(-1003, denied.code);

        MediaDetailClient.setAccessToken("tok");
        Result<MediaInfo> cancelled = new Result<>();
        client.getMediaDetailAsync("m1001", cancelled);
        // Cancelled right after the async call; the sleep and the one-second idle give any late
        // delivery time to arrive, so a null value and code 0 show that no callback ran.
        client.cancelRequests();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(cancelled.value.get());
        assertEquals(0, cancelled.code);
    }

    /**
     * Records the outcome as a success value or an error code; code 0 means no error has been
     * seen.
     */
    static class Result<T> implements Callback<T> {
        final AtomicReference<T> value = new AtomicReference<>();
        volatile int code;

        @Override
        public void onSuccess(T data) {
            value.set(data);
        }

        @Override
        public void onError(int errno, String message, Throwable e) {
            code = errno;
        }

        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            // Stops on a value, a non-zero code, or after 10 seconds; a timeout does not fail
            // here, so callers assert afterwards.
            while (value.get() == null && code == 0 && System.currentTimeMillis() < end) {
                // Each pass runs the main-looper tasks due within 100 ms of looper time, then
                // sleeps briefly so worker threads can progress.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
        }
    }
}
