/*
 * Robolectric tests for MainActivity's method-channel bridge, the player activity it launches and
 * the analytics install event. Each test builds a fresh MainActivity through its
 * ActivityController. Calls go into the activity through the Flutter engine's DartExecutor as if
 * they came from Dart. What the activity sends back to Dart is recorded in the toDart map. The
 * player test chains the two activities: the intent that goBsyVod starts is fed to a PlayerAty
 * controller, and Dart-side handlers registered beforehand answer the player's chapter request.
 */
package com.valrito.xkdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sensorsdata.analytics.android.sdk.data.adapter.DbAdapter;
import com.zenrira.demo.PlayParams;
import com.zenrira.demo.video.BSYVideoPlayView;
import com.zenrira.demo.video.k.MoreVideoGroup;
import com.zenrira.video.R;

import app.config.ApiHost;
import app.endpoint.ApiEndpoints;
import env.config.EnvironmentConfig;
import com.zenrira.warrior.core.env.Environment;
import io.flutter.embedding.engine.dart.DartExecutor;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import io.flutter.plugin.common.MethodChannel;
import stub.server.StubServers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Channel name for every call in both directions; goBsyVod, getChapterData, uploadPlayTime and
   * handlePushInfo all travel over it.
   */
  static final String CHANNEL = "com.valrito.xkdc/method_channel";

  /** Records a result as "success:value", "error:code" or "notImplemented". */
  static class Reply extends ArrayList<String> implements MethodChannel.Result {
    /**
     * Extending ArrayList lets a test compare the whole record with List.of(...), because list
     * equality compares the elements in order.
     */
    public void success(Object result) { add("success:" + result); }
    public void error(String code, String message, Object details) { add("error:" + code); }
    public void notImplemented() { add("notImplemented"); }
  }

  /**
   * JUnit creates a new test instance for each test, so each test gets its own activity; setup()
   * takes MainActivity through create, start, resume and visible before any field below reads it.
   */
  private final ActivityController<MainActivity> main =
      Robolectric.buildActivity(MainActivity.class).setup();
  /**
   * Relies on main already being set, which the textual order of field initialisers guarantees.
   */
  private final DartExecutor dart = main.get().getFlutterEngine().getDartExecutor();
  /**
   * Arguments of the calls the activity sent to Dart, keyed by method name; a later call with the
   * same name overwrites the earlier entry.
   */
  private final Map<String, Object> toDart = new HashMap<>();

  /**
   * Registers a Dart-side handler that only records the call's arguments and never answers the
   * result.
   */
  private void recordDart(String method) {
    dart.onDartMethod(CHANNEL, method, (call, result) -> toDart.put(method, call.arguments));
  }

  /**
   * Sends goBsyVod with fixed user, media, tenant and token values plus the given seek, which may
   * be a String or an Integer, and returns what the activity replied.
   */
  private Reply goBsyVod(Object seek) {
    // Copied into a HashMap because Map.of is immutable and the put below would throw
    // UnsupportedOperationException.
    Map<String, Object> args = new HashMap<>(
        Map.of("userId", "u1", "mediaId", "m1001", "tencentId", "t1", "token", "tok"));
    args.put("seek", seek);
    Reply reply = new Reply();
    dart.invokeFromDart(CHANNEL, "goBsyVod", args, reply);
    return reply;
  }

  @Test
  public void goBsyVodOpensThePlayerWithItsParameters() {
    // After replying success:true, the activity's next started intent targets PlayerAty with the
    // string seek parsed to 30 and IS_LOCAL false; the default of true passed to getBooleanExtra
    // makes the check fail if that extra is absent.
    assertEquals(List.of("success:true"), goBsyVod("30"));
    Intent next = shadowOf(main.get()).getNextStartedActivity();
    assertEquals(PlayerAty.class.getName(), next.getComponent().getClassName());
    assertEquals(30, next.getIntExtra("SEEK_SECONDS", 0));
    assertFalse(next.getBooleanExtra("IS_LOCAL", true));
    // The four parameters are read back from PlayParams' static fields, the same fields
    // PlayerScreenTest fills directly before launching the player.
    assertEquals("u1 m1001 t1 tok",
        PlayParams.userId + " " + PlayParams.mediaId + " " + PlayParams.tencentId + " " + PlayParams.token);
  }

  @Test
  public void bridgeAnswersOtherMethodsAndBadSeeksAndForwardsPush() {
    Reply other = new Reply();
    // An unrecognised method name gets notImplemented, even with null arguments.
    dart.invokeFromDart(CHANNEL, "goSomewhere", null, other);
    assertEquals(List.of("notImplemented"), other);

    // A seek that is not a number still answers success:true, but no activity is started and the
    // failure shows up only in the log under the goBsyVod prefix.
    assertEquals(List.of("success:true"), goBsyVod("abc"));
    assertEquals(null, shadowOf(main.get()).getNextStartedActivity());
    assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.startsWith("goBsyVod-报错了")));

    // Registered before newIntent because the assertion right after it expects the pushData string
    // to have reached Dart unchanged by the time newIntent returns.
    recordDart("handlePushInfo");
    main.newIntent(new Intent().putExtra("pushData", "{\"id\":5}"));
    assertEquals("{\"id\":5}", toDart.get("handlePushInfo"));
  }

  @Test
  public void playerAsksDartForChaptersAndUploadsWholeSeconds() throws Exception {
    // Started before the try so the finally block always has a server to stop; the test
    // environment's two API hosts are then pointed at its baseUrl.
    StubServers servers = StubServers.start(0, new File("stubs/media"), "tok");
    try {
      EnvironmentConfig.setEnvironment(Environment.TEST);
      ApiHost.testUrl = servers.baseUrl();
      ApiEndpoints.testUrl = servers.baseUrl();
      // Every data source reports a 100 000 ms duration with no preparation delay, so the 65 s
      // seek lands well inside the media.
      ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100_000, 0));
      recordDart("uploadPlayTime");
      // Answers the player's chapter request at once with one unlocked child titled Part 2, and
      // records the group id it was asked for.
      dart.onDartMethod(CHANNEL, "getChapterData", (call, result) -> {
        toDart.put("getChapterData", call.arguments);
        result.success("[{\"playing\":false,\"mediaId\":\"m2\",\"mediaTitle\":\"Part 2\",\"lockStatus\":0}]");
      });
      // An Integer seek this time; the intent this call starts is what builds the player activity
      // below.
      goBsyVod(65);
      ActivityController<PlayerAty> aty = Robolectric.buildActivity(
          PlayerAty.class, shadowOf(main.get()).getNextStartedActivity()).setup();
      BSYVideoPlayView view = (BSYVideoPlayView)
          ((ViewGroup) aty.get().findViewById(android.R.id.content)).getChildAt(0);
      // Prepared, seeked to 65 s, then played on to 65.6 s or a little more.
      for (int i = 0; i < 200 && view.getCurrentPosition() < 65_600; i++) {
        // Real sleeps let work off the main thread progress. Virtual time is advanced 100 ms per
        // round only once playback has a position; before that the looper just runs what is
        // already due. The loop runs at most 200 rounds, about 4 s of real time.
        Thread.sleep(20);
        ShadowLooper.idleMainLooper(view.getCurrentPosition() > 0 ? 100 : 0, TimeUnit.MILLISECONDS);
      }

      // Pausing is expected to report the position in whole seconds: 65 600 ms or a little more
      // arrives in Dart as 65, with the fraction dropped.
      aty.pause();
      assertEquals(65, toDart.get("uploadPlayTime"));

      // A group with an empty child list, so expanding it has to ask Dart for its chapters; its
      // fields are private and are set by reflection.
      MoreVideoGroup group = new MoreVideoGroup();
      set(group, "groupId", "g7");
      set(group, "title", "Chapter 7");
      set(group, "children", new ArrayList<>());
      view.setVideoBeanList(List.of(group));
      aty.get().findViewById(R.id.player_controller_more).performClick();
      // The more button opens a PopupWindow, taken as the latest one the application shows.
      PopupWindow panel = shadowOf(aty.get().getApplication()).getLatestPopupWindow();
      ShadowLooper.idleMainLooper();
      // Clicking the group header sends getChapterData with the group id; the looper is idled so
      // the reply is applied before the checks.
      panel.getContentView().findViewById(R.id.tv_controller).performClick();
      ShadowLooper.idleMainLooper();
      assertEquals("g7", toDart.get("getChapterData"));
      assertTrue(group.isExpanded());
      TextView child = panel.getContentView().findViewById(R.id.tv_name);
      assertEquals("Part 2", child.getText().toString());
      assertEquals(View.VISIBLE, panel.getContentView().findViewById(R.id.ll_content).getVisibility());
    } finally {
      servers.stop();
    }
  }

  /**
   * Sets a field declared on the target's own class; getDeclaredField does not search
   * superclasses, so an inherited field would throw NoSuchFieldException.
   */
  private static void set(Object target, String name, Object value) throws Exception {
    Field field = target.getClass().getDeclaredField(name);
    field.setAccessible(true);
    field.set(target, value);
  }

  /**
   * The analytics SDK keeps process-wide singletons that outlive one test in a shared sandbox; a
   * sandbox of its own (keyed by the instrumentation config) starts it fresh, as a first run does.
   */
  @Test
  @Config(instrumentedPackages = "com.sensorsdata.analytics.android.sdk")
  public void installEventCarriesTheManifestChannel() throws Exception {
    // Polls up to 100 times with 50 ms sleeps, about 5 s, because the install event may not be
    // queued yet when the test body starts.
    for (int i = 0; i < 100; i++) {
      // Reads up to 100 queued rows of the events table; the result is null while nothing is
      // queued, and element 1 holds the events as a JSON array.
      String[] queued = DbAdapter.getInstance().generateDataString("events", 100);
      if (queued != null) {
        JSONArray events = new JSONArray(queued[1]);
        for (int e = 0; e < events.length(); e++) {
          JSONObject event = events.getJSONObject(e);
          if ("$AppInstall".equals(event.optString("event"))) {
            // The install event must carry official in its channel property; returning here ends
            // the test as passed.
            assertEquals("official",
                event.getJSONObject("properties").getString("XK_DCAPP_channel_download"));
            return;
          }
        }
      }
      Thread.sleep(50);
    }
    // Reached only when every poll came back without an $AppInstall event.
    throw new AssertionError("no $AppInstall event queued");
  }
}
