/*
 * Robolectric tests of the HTTP layer and its thread pool. They check how HttpExecutor maps
 * failures to error codes, which server codes a Request accepts and how RequestBody turns a map
 * into JSON. One test checks how ThreadUtils' pool handles a full queue. Each test gets its own
 * stub server, started in setUp and stopped in tearDown. Asynchronous requests are observed
 * through errnoOf, which enqueues a request and pumps the main looper until the callback answers.
 */
package com.zenrira.warrior.core.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenrira.warrior.core.thread.ThreadUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import exception.ServerException;
import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class HttpExecutorTest {
    private StubServers stub;

    @Before
    public void setUp() throws Exception {
        stub = StubServers.start(0, new File("stubs/media"), "tok");
    }

    @After
    public void tearDown() {
        stub.stop();
    }

    @Test
    public void failuresMapToTheirCodes() throws Exception {
        // The .invalid top-level domain is reserved and never resolves, so this request fails
        // before any connection is made and is expected as -3.
        assertEquals(-3, errnoOf("http://no-such-host.invalid/x"));
        // A missing file, a file the stub serves and an unknown media id each map to their own
        // code; -1004 is the code the media endpoint puts in its response body.
        assertEquals(-1, errnoOf(stub.baseUrl() + "/files/m1001/missing.ts"));
        assertEquals(-4, errnoOf(stub.baseUrl() + "/files/m1001/title.txt"));
        assertEquals(-1004, errnoOf(stub.baseUrl() + "/vod/v1/platform/media/detail?mediaId=none&accessToken=tok"));
        // A server on a free local port that answers every path with 204 and no body; the executor
        // is expected to report that as -1, like the missing file.
        HttpServer noContent = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noContent.createContext("/", exchange -> {
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        noContent.start();
        try {
            assertEquals(-1, errnoOf("http://127.0.0.1:" + noContent.getAddress().getPort() + "/x"));
        } finally {
            noContent.stop(0);
        }
    }

    @Test
    public void aFullQueueGrowsThePoolInsteadOfDroppingTheTask() throws Exception {
        // A pool of one core thread, room for one more and the default pool's queue of 128.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 2, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(128));
        ThreadUtils.setExecutor(pool);
        CountDownLatch release = new CountDownLatch(1);
        CountDownLatch ran = new CountDownLatch(1);
        try {
            // The first task takes the single core thread and blocks; the next 128 fill the queue
            // exactly.
            for (int i = 0; i < 1 + 128; i++) {
                ThreadUtils.execute(() -> {
                    try {
                        release.await();
                    } catch (InterruptedException ignored) {
                    }
                });
            }
            // With the core thread blocked and the queue full, this task can run within 5 s only
            // if the pool starts its second allowed thread.
            ThreadUtils.execute(ran::countDown);
            assertTrue(ran.await(5, TimeUnit.SECONDS));
        } finally {
            // Released before shutdown so the blocked tasks end and the workers can exit.
            release.countDown();
            pool.shutdown();
            ThreadUtils.setExecutor(null);
        }
    }

    @Test
    public void onlyTheRequestsCodesAreAccepted() throws Exception {
        String url = stub.baseUrl() + "/vod/v1/platform/media/detail?mediaId=none&accessToken=tok";
        Request.RequestBuilder builder = new Request.RequestBuilder().setUrl(url);
        // Adding -1004 to the accepted codes makes execute return the raw body for that response
        // instead of throwing.
        builder.codes.add(-1004);
        String raw = HttpExecutor.execute(builder.build(), null);
        assertEquals(-1004, new JSONObject(raw).getInt("code"));
        try {
            // Without it, the same response throws a ServerException carrying the server's code
            // and message.
            HttpExecutor.execute(new Request.RequestBuilder().setUrl(url).build(), null);
            fail();
        } catch (ServerException e) {
            assertEquals(-1004, e.getCode());
            assertEquals("media not found: none", e.getMessage());
        }
    }

    @Test
    public void createJsonNestsMapsAndDropsNulls() throws Exception {
        HashMap<String, Object> inner = new HashMap<>();
        inner.put("b", 1);
        HashMap<String, Object> params = new HashMap<>();
        params.put("a", inner);
        params.put("s", "文");
        // A null value is added on purpose; the JSON must omit that key entirely.
        params.put("n", null);
        RequestBody body = RequestBody.createJson(params);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        body.writeTo(out);
        // Decoded as UTF-8 so the non-ASCII value round-trips.
        JSONObject json = new JSONObject(out.toString("UTF-8"));
        assertEquals(1, json.getJSONObject("a").getInt("b"));
        assertEquals("文", json.getString("s"));
        assertFalse(json.has("n"));
        assertEquals("application/json;charset=UTF-8", body.getContentType());
    }

    private static int errnoOf(String url) throws InterruptedException {
        // A single-element array so the anonymous callback can write to it; 1 means no answer yet,
        // 0 means success, and any other value is the error code.
        final int[] errno = {1};
        HttpExecutor.enqueue(new Request.RequestBuilder().setUrl(url).build(), new Callback<String>() {
            @Override
            public void onSuccess(String data) {
                errno[0] = 0;
            }

            @Override
            public void onError(int code, String message, Throwable e) {
                errno[0] = code;
            }
        });
        // Waits up to 15 s, idling 100 ms of virtual main-looper time each round so a callback
        // posted there can run.
        long end = System.currentTimeMillis() + 15000;
        while (errno[0] == 1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("no answer from " + url, errno[0] != 1);
        return errno[0];
    }
}
