/*
 * Hosts the Flutter UI and links it to a native video player over one method channel.
 * configureFlutterEngine creates the channel and handles goBsyVod by storing credentials in
 * PlayParams and starting PlayerAty. The static helpers let PlayerAty call back into Flutter for
 * chapter data and play progress. Push payloads from the launch intent or later intents are kept
 * in pushData, and later ones are also forwarded to Flutter.
 */
package com.valrito.xkdc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.zenrira.demo.PlayParams;
import com.zenrira.demo.video.k.MoreVideoGroup;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.util.Objects;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class MainActivity extends FlutterActivity {

  private String pushData;
  /**
   * Static so PlayerAty can reach Flutter. It is null until configureFlutterEngine runs and is
   * replaced on each later call.
   */
  private static MethodChannel methodChannel;

  /**
   * Asks Flutter for a group's chapters, keyed by its group id, with the reply delivered to
   * result. Before the channel exists nothing is sent and result is never called.
   */
  public static void fetchChapterData(MoreVideoGroup group,
                                      MethodChannel.Result result) {
    MethodChannel channel = methodChannel;
    if (channel != null) {
      channel.invokeMethod("getChapterData", group.getGroupId(), result);
    }
  }

  /**
   * Sends the play position to Flutter without waiting for a reply; before the channel exists the
   * value is dropped.
   */
  public static void uploadPlayTime(final int progress) {
    MethodChannel channel = methodChannel;
    if (channel != null) {
      channel.invokeMethod("uploadPlayTime",progress);
    }
  }

  /**
   * PlayParams fields are static, so each launch overwrites the previous values before PlayerAty
   * starts. Seek goes out as SEEK_SECONDS, with an empty local path and IS_LOCAL false.
   */
  void startBsyPlayer(String userId, String mediaId, String tencentId, String token, int seek) {
    PlayParams.tencentId = tencentId;
    PlayParams.userId = userId;
    PlayParams.mediaId = mediaId;
    PlayParams.token = token;
    Intent i = new Intent(this, PlayerAty.class);
    i.putExtra("LOCAL_FILE_PATH", "");
    i.putExtra("IS_LOCAL", false);
    i.putExtra("SEEK_SECONDS", seek);
    startActivity(i);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.v("原生生命周期", "onCreate");
    // A launch intent without the extra leaves pushData null, which is logged as a placeholder
    // text.
    pushData = getIntent().getStringExtra("pushData");
    Log.v("原生推送数据", pushData == null ? "没有" : pushData);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    Log.v("原生生命周期", "onDestroy");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    pushData = intent.getStringExtra("pushData");
    Log.v("原生推送数据", pushData == null ? "没有" : pushData);
    // Relies on configureFlutterEngine having already run, since methodChannel is used here
    // without a check; the payload is forwarded even when null.
    methodChannel.invokeMethod("handlePushInfo",pushData);
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.v("原生生命周期", "onPause");
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    Log.v("原生生命周期", "onRestart");
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.v("原生生命周期", "onResume");
  }

  @Override
  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    Log.v("原生生命周期", "configureFlutterEngine");
    // Plugins are registered first, and the new channel then replaces the static one that the
    // helpers and PlayerAty use.
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    methodChannel =
            new MethodChannel(
                    flutterEngine.getDartExecutor().getBinaryMessenger(), "com.valrito.xkdc/method_channel");

    methodChannel.setMethodCallHandler(
            new MethodChannel.MethodCallHandler() {
              @Override
              public void onMethodCall(MethodCall call, MethodChannel.Result result) {
                // Only goBsyVod is handled; every other call gets result.notImplemented().
                if (call.method.equals("goBsyVod")) {
                  Log.v("原生", "执行goBsyVod");
                  Log.v("原生", "执行goBsyVod:" + call.arguments.toString());
                  // A seek of 30 or "30" parses; a null or unparsable seek or a wrong-typed
                  // argument throws and is only logged. The same result.success(true) reply
                  // follows either way.
                  try {
                    startBsyPlayer(
                            call.argument("userId"),
                            call.argument("mediaId"),
                            call.argument("tencentId"),
                            call.argument("token"),
                            Integer.parseInt(Objects.requireNonNull(call.argument("seek")).toString()));
                  }catch (Exception e){
                    Log.v("原生", "goBsyVod-报错了"+e.toString());
                  }
                  result.success(true);
                }else {
                  result.notImplemented();
                }
              }
            });
  }

}
