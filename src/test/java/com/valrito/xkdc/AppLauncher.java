/*
 * Runs the app headless under Robolectric for a manual check. main passes its five arguments
 * through a system property into a JUnit run of this class. startServers brings up the stub
 * servers with the token argument and points both API hosts at them before any activity exists.
 * run then registers stream durations with ShadowMediaPlayer, starts MainActivity, sends goBsyVod
 * over the method channel, follows the started intent into PlayerAty, waits for loading to end,
 * prints the player's state and saves a screenshot.
 */
package com.valrito.xkdc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.zenrira.demo.video.BSYVideoView;
import com.zenrira.demo.video.controller.PlayerStatusLayout;
import com.zenrira.video.R;
import com.zenrira.warrior.core.env.Environment;

import app.config.ApiHost;
import app.endpoint.ApiEndpoints;
import env.config.EnvironmentConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import io.flutter.plugin.common.MethodChannel;
import stub.server.StubServers;

/**
 * Starts the app the way a phone would, with Robolectric as the phone and the stand-in servers on
 * the sample media (stubs/media). Not a test: its main runs it through JUnit, so it needs the
 * test class path (see the README's start command). Arguments: userId mediaId tencentId token seek.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land")
public class AppLauncher {
  private static final File MEDIA = new File("stubs/media");
  /**
   * Indexed by the player's status code; a code past the array's end prints as its number.
   */
  private static final String[] STATUS = {"playing", "paused", "error", "loading", "completed"};
  /**
   * Static because the JUnit class-level setup and teardown methods that use it are static.
   */
  private static StubServers servers;

  public static void main(String[] args) {
    if (args.length != 5) {
      System.err.println("arguments: userId mediaId tencentId token seek");
      System.exit(2);
    }
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    // JUnitCore cannot pass arguments to a test class, so they go through a property, joined by
    // newlines and split again.
    System.setProperty("app.launch.args", String.join("\n", args));
    Result result = new JUnitCore().run(AppLauncher.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    // Exit code 0 means the run succeeded, 1 that it failed, 2 (above) that the arguments were
    // wrong.
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** The servers are up and the code pointed at them before the application starts. */
  @BeforeClass
  public static void startServers() throws Exception {
    // The fourth argument is the token, so the stub servers hand it out.
    String token = System.getProperty("app.launch.args").split("\n")[3];
    servers = StubServers.start(0, MEDIA, token);
    EnvironmentConfig.setEnvironment(Environment.TEST);
    ApiHost.testUrl = servers.baseUrl();
    ApiEndpoints.testUrl = servers.baseUrl();
    System.out.println("stand-in servers at " + servers.baseUrl());
  }

  @AfterClass
  public static void stopServers() {
    servers.stop();
  }

  @Test
  public void run() throws Exception {
    String[] args = System.getProperty("app.launch.args").split("\n");
    // Media info must be registered before the player activity prepares any stream.
    giveMediaInfo(args[1]);
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

    // Dart's part: goBsyVod with the command-line values.
    Map<String, Object> call = Map.of("userId", args[0], "mediaId", args[1],
        "tencentId", args[2], "token", args[3], "seek", args[4]);
    main.get().getFlutterEngine().getDartExecutor().invokeFromDart(
        "com.valrito.xkdc/method_channel", "goBsyVod", call, new MethodChannel.Result() {
          public void success(Object result) { System.out.println("goBsyVod answered " + result); }
          public void error(String code, String message, Object details) { System.out.println("goBsyVod failed " + code); }
          public void notImplemented() { System.out.println("goBsyVod not implemented"); }
        });
    // The intent MainActivity fired in answer to goBsyVod; if none was fired, there is no player
    // to inspect.
    Intent next = shadowOf(main.get()).getNextStartedActivity();
    if (next == null) {
      System.out.println("MainActivity started no player");
      return;
    }
    ActivityController<PlayerAty> player = Robolectric.buildActivity(PlayerAty.class, next).setup();
    PlayerStatusLayout status = player.get().findViewById(R.id.player_status_layout);
    // At most 200 rounds of a 50 ms sleep plus 50 ms of looper time, about ten seconds, while the
    // status stays loading.
    for (int i = 0; i < 200 && status.getCurStatus() == PlayerStatusLayout.STATUS_LOADING; i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    // A second more of play, so the bottom bar has refreshed; the controls still show.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    int code = status.getCurStatus();
    // The position comes in milliseconds and is printed as whole seconds.
    int position = ((BSYVideoView) player.get().findViewById(R.id.player_video_view)).getCurrentPosition() / 1000;
    System.out.println("status:     " + (code < STATUS.length ? STATUS[code] : "" + code)
        + (code == PlayerStatusLayout.STATUS_ERROR ? " (" + text(player, R.id.player_status_error_msg) + ")" : ""));
    System.out.println("title:      " + text(player, R.id.player_controller_title));
    System.out.println("definition: " + text(player, R.id.player_controller_definition));
    // For example 125 seconds prints as "2:05".
    System.out.printf("position:   %d:%02d%n", position / 60, position % 60);

    View screen = player.get().getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
    // The class's native graphics mode makes this draw real pixels into the bitmap.
    screen.draw(new Canvas(bitmap));
    File png = new File("target/player-screen.png");
    png.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality value is ignored.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("screen:     " + png.getPath());
    player.pause().stop().destroy();
  }

  private static String text(ActivityController<PlayerAty> player, int id) {
    return ((TextView) player.get().findViewById(id)).getText().toString();
  }

  /**
   * The device's part: what decoding would learn, each resolution's duration from the #EXTINF
   * lines of its playlist (following a nested playlist), given for the URL the detail reply names.
   */
  private static void giveMediaInfo(String mediaId) throws Exception {
    // listFiles returns null for a missing media directory, in which case no info is registered.
    File[] resolutions = new File(MEDIA, mediaId).listFiles(File::isDirectory);
    for (File dir : resolutions == null ? new File[0] : resolutions) {
      // Must match the URL the detail reply names, or the player finds no info for it.
      String url = servers.baseUrl() + "/files/" + mediaId + "/" + dir.getName() + "/index.m3u8";
      // The second argument is the preparation delay in milliseconds.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
          new ShadowMediaPlayer.MediaInfo(duration(new File(dir, "index.m3u8")), 200));
    }
  }

  /**
   * Sums the #EXTINF durations in seconds and returns milliseconds; "#EXTINF:10.0," and
   * "#EXTINF:4.5," give 14500.
   */
  private static int duration(File playlist) throws Exception {
    double seconds = 0;
    for (String line : Files.readAllLines(playlist.toPath())) {
      if (line.startsWith("#EXTINF:")) {
        // substring(8) drops "#EXTINF:", and the text before the first comma is the segment
        // length.
        seconds += Double.parseDouble(line.substring(8).split(",")[0]);
      } else if (line.endsWith(".m3u8")) {
        // A line ending in .m3u8 names a nested playlist beside this one; its duration replaces
        // whatever was summed so far.
        return duration(new File(playlist.getParentFile(), line));
      }
    }
    // The cast truncates any fraction of a millisecond.
    return (int) (seconds * 1000);
  }
}
