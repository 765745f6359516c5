/*
 * Exercises the report pipeline end to end against a local stub server: each test clears the
 * ReportManager singleton, initialises the SDK in the TEST environment and points
 * ApiEndpoints.testUrl at a freshly started stub. Reports are sent through ReportRequest with a
 * Done or inline callback. Because the manager's work is driven from the main looper, every wait
 * polls by idling that looper in short steps until a result or error arrives or ten seconds pass.
 * The tests cover token waiting, token replacement after a server restart, handshake failure and
 * retry, and how the signature is built.
 */
package app.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.zenrira.warrior.core.CoreSdk;
import com.zenrira.warrior.core.env.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;

import app.endpoint.ApiEndpoints;
import config.AppConfig;
import env.config.EnvironmentConfig;
import request.ResultCallback;
import stub.server.StubServers;
import util.Md5Util;

@RunWith(RobolectricTestRunner.class)
public class ReportManagerTest {
    private StubServers stub;

    @Before
    public void setUp() throws Exception {
        // The manager's queue handler lives on the main looper, which Robolectric clears per test.
        Field instance = ReportManager.class.getDeclaredField("instance");
        // Clearing the static field makes the next request build a new manager, so no state from
        // an earlier test carries over.
        instance.setAccessible(true);
        instance.set(null, null);
        CoreSdk.init(new CoreSdk.SdkBuilder(RuntimeEnvironment.getApplication()));
        EnvironmentConfig.setEnvironment(Environment.TEST);
        startStub();
    }

    private void startStub() throws Exception {
        // The stub's address is read back through baseUrl() rather than fixed, and startStub is
        // also called mid-test to swap in a brand-new server.
        stub = StubServers.start(0, new File("stubs/media"), "tok");
        ApiEndpoints.testUrl = stub.baseUrl();
    }

    @After
    public void tearDown() {
        // Each test leaves one stub running, so stopping it here frees its port and threads.
        stub.stop();
    }

    @Test
    public void reportsWaitForTheTokenThenArrive() throws Exception {
        HashMap<String, Object> data = new HashMap<>();
        data.put("mediaId", "m1001");
        data.put("heartbeat", 31);
        // Both reports are sent before either is awaited, so the second is queued while the first
        // may still be waiting for its token.
        Done signed = send(VodEventFactory.vodPlayerHeartbeat("u1", data), "tenant-a");
        HashMap<String, Object> start = new HashMap<>();
        start.put("mediaId", "m1001");
        Done unsigned = send(VodEventFactory.vodPlayerStart("u1", start), "tenant-a");
        signed.await();
        unsigned.await();
        List<String> events = stub.events();
        // Exactly two events means neither report was delivered twice.
        assertEquals(2, events.size());
        assertTrue(events.contains("vod_player_start {\"mediaId\":\"m1001\"}"));
        // The heartbeat is checked by substrings because its JSON comes from a HashMap with two
        // keys, whose order is not fixed.
        assertTrue(events.toString().contains("vod_player_heartbeat {"));
        assertTrue(events.toString().contains("\"heartbeat\":31"));
    }

    @Test
    public void aRefusedTokenIsReplacedAndTheReportResent() throws Exception {
        send(VodEventFactory.vodPlayerPause("u1", new HashMap<>()), "tenant-b").await();
        // The restarted stub is a different server, so the report below must get a new token
        // before the stub accepts it.
        stub.stop();
        startStub();
        Done resent = send(VodEventFactory.vodPlayerHeartbeat("u1", new HashMap<>()), "tenant-b");
        resent.await();
        // Only the heartbeat is expected here, because the pause went to the stopped server.
        assertEquals(List.of("vod_player_heartbeat {}"), stub.events());
    }

    @Test
    public void aFailedHandshakeFailsTheWaitingReportsAndTheNextReportAsksAgain() throws Exception {
        // This server answers every path with code 1 but no token field, a second way for the
        // handshake to fail besides a refused connection.
        HttpServer noToken = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        noToken.createContext("/", exchange -> {
            byte[] body = "{\"code\":1,\"msg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        noToken.start();
        // The address is kept before stopping the stub, so connecting to it is refused.
        String refused = stub.baseUrl();
        stub.stop();
        try {
            for (String base : new String[]{refused, "http://127.0.0.1:" + noToken.getAddress().getPort()}) {
                ApiEndpoints.testUrl = base;
                Throwable[] failed = new Throwable[2];
                // Two reports are queued per failure case, so every report waiting on the same
                // handshake must get onError, not only the first.
                for (int i = 0; i < failed.length; i++) {
                    // The loop variable is copied because the anonymous callback can only capture
                    // an effectively final local.
                    int index = i;
                    new ReportRequest.RequestBuilder().setPayload(VodEventFactory.vodPlayerPause("u1", new HashMap<>()))
                            .setTag("tenant-c").setAppConfig(AppConfig.ERROR).build().execute(new ResultCallback<Object>() {
                                @Override
                                public void onSuccess(String result) {
                                    throw new AssertionError(result);
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    failed[index] = throwable;
                                }
                            });
                }
                long end = System.currentTimeMillis() + 10000;
                // Sleeping between idles gives background threads time to finish network work
                // before the looper is run again.
                while ((failed[0] == null || failed[1] == null) && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    Thread.sleep(10);
                }
                // The base URL is the assertion message, so a failure shows which of the two cases
                // hung.
                assertTrue(base, failed[0] != null && failed[1] != null);
            }
        } finally {
            noToken.stop(0);
        }
        // After both failed handshakes, a report to a working stub must still succeed, so a
        // failure must not stay cached.
        startStub();
        send(VodEventFactory.vodPlayerHeartbeat("u1", new HashMap<>()), "tenant-c").await();
        assertEquals(List.of("vod_player_heartbeat {}"), stub.events());
    }

    @Test
    public void signCoversTokenSessionUserTypeAndSortedData() {
        HashMap<String, Object> data = new HashMap<>();
        data.put("speed", "1.5");
        data.put("heartbeat", 3);
        EventPayload payload = EventFactory.buildEvent("s1", "u1", "vod", 1, "android", "15", "", "", "beat", data);
        // The signed string is token, session, user, event name, then data sorted by key as
        // key=value pairs joined by &, here "tkn" + "s1" + "u1" + "beat" +
        // "heartbeat=3&speed=1.5".
        assertEquals(Md5Util.md5("tkns1u1beatheartbeat=3&speed=1.5"), payload.sign("tkn").get("sig"));
        EventPayload anonymous = EventFactory.buildEvent("s1", "", "vod", 1, "android", "15", "", "", "beat", data);
        // An empty user id adds nothing, giving "tkns1beatheartbeat=3&speed=1.5".
        assertEquals(Md5Util.md5("tkns1beatheartbeat=3&speed=1.5"), anonymous.sign("tkn").get("sig"));
        EventPayload unsigned = EventFactory.buildEvent("s1", "u1", "vod", 0, "android", "15", "", "", "beat", data);
        // With 0 instead of 1 as the fourth argument, sign adds no sig key at all.
        assertFalse(unsigned.sign("tkn").containsKey("sig"));
        HashMap<String, Object> made = EventFactory.createEvent("beat", "u1", "vod", 1, data).sign("tkn");
        // createEvent fills the values buildEvent takes explicitly, here appVersion "1.0" and
        // networkType "mobile".
        assertEquals("1.0", made.get("appVersion"));
        assertEquals("mobile", made.get("networkType"));
    }

    /**
     * Returns at once; the caller decides when to await, so several reports can be queued first.
     */
    private static Done send(EventPayload payload, String tag) {
        Done done = new Done();
        new ReportRequest.RequestBuilder().setPayload(payload).setTag(tag).setAppConfig(AppConfig.ERROR)
                .build().execute(done);
        return done;
    }

    /**
     * Records a success; any error fails the test by throwing on whichever thread delivers it.
     */
    static class Done implements ResultCallback<Object> {
        /**
         * Volatile so a result written on another thread is seen by the polling loop in await.
         */
        volatile String result;

        @Override
        public void onSuccess(String result) {
            this.result = result;
        }

        @Override
        public void onError(Throwable throwable) {
            throw new AssertionError(throwable);
        }

        /**
         * Polls for up to ten seconds, then requires a reply containing "code":1; a timeout fails
         * with a null message.
         */
        void await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            assertTrue(result, result != null && result.contains("\"code\":1"));
        }
    }
}
