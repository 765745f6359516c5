/*
 * Extends the player activity and links it to Flutter through MainActivity's static channel
 * helpers. When the popup needs a group's children, the request goes to Flutter and the reply is
 * mapped back: success to onResult, error to onNotify, notImplemented to onComplete. Play and
 * pause events from the bottom bar are ignored, and the current position is reported on every
 * pause.
 */
package com.valrito.xkdc;

import android.os.Bundle;
import android.util.Log;

import com.zenrira.demo.video.BSYPlayerActivity;
import com.zenrira.demo.video.controller.MPBottomBar;
import com.zenrira.demo.video.k.MoreVideoGroup;
import com.zenrira.demo.video.k.MoreVideoPopup;

import io.flutter.plugin.common.MethodChannel;

public class PlayerAty extends BSYPlayerActivity  {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setGroupLoader(
            new MoreVideoPopup.GroupLoader() {
              @Override
              public void loadChildren(
                      final MoreVideoGroup group, final MoreVideoPopup.FetchCallback callback) {
                // If the channel has not been created yet, none of these methods is called, so the
                // popup receives no reply.
                MainActivity.fetchChapterData(group,
                        new MethodChannel.Result() {
                          @Override
                          public void success(Object result) {
                            Log.v("原生", "MainActivity.getChapterData success");
                            callback.onResult(result);
                          }
                          @Override
                          public void error(String errorCode, String errorMessage, Object errorDetails) {
                            Log.v("原生", "MainActivity.getChapterData error");
                            callback.onNotify(errorCode,errorMessage,errorDetails);
                          }
                          @Override
                          public void notImplemented() {
                            Log.v("原生", "MainActivity.getChapterData notImplemented");
                            callback.onComplete();
                          }
                        });
              }
            });

    this.setBottomBarListener(
            new MPBottomBar.PlayPauseListener() {
              @Override
              public void onPlay() {}

              @Override
              public void onPause() {}
            });
  }



  @Override
  protected void onPause() {
    super.onPause();
    // Integer division by 1000 drops the remainder; for example 65432 gives 65.
    MainActivity.uploadPlayTime(player.getCurrentPosition() / 1000);
  }
}
