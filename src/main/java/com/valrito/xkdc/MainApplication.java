/*
 * Starts app-wide SDKs when the process starts: first a call to i.f.a.k, then Sensors Analytics
 * with automatic tracking of app start, end, clicks and screen views plus an install event tagged
 * with the channel id, then CoreSdk in debug mode.
 */
package com.valrito.xkdc;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.zenrira.warrior.core.CoreSdk;
import com.sensorsdata.analytics.android.sdk.SAConfigOptions;
import com.sensorsdata.analytics.android.sdk.SensorsAnalyticsAutoTrackEventType;
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI;

import org.json.JSONObject;

public class MainApplication extends Application {
  private void trackInstall() {
    try {
      // getChannelId returns an empty string when the lookup throws, for example when there is no
      // metadata, but null when the CHANNEL_ID key is missing. Only null becomes _default_, so a
      // failed lookup reports an empty channel.
      String channelId = getChannelId();
      if (channelId == null) {
        channelId = "_default_";
      }

      JSONObject properties = new JSONObject();
      properties.put("XK_DCAPP_channel_download", channelId);

      properties.put("platform_type", "Android");
      properties.put("product_name", "小开");
      properties.put("sub_product_name", "小开单词APP");
      properties.put("system_type", "用户端");

      SensorsDataAPI.sharedInstance().trackAppInstall(properties);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  String getChannelId() {
    String channelId = "";
    try {
      ApplicationInfo appInfo = this
              .getPackageManager()
              .getApplicationInfo(
              this.getPackageName(),
                      PackageManager.GET_META_DATA
              );

      channelId = appInfo.metaData.getString("CHANNEL_ID");
    } catch (Exception e) {
      Log.i("获取渠道名失败", "=" + e.toString());
    }
    return channelId;
  }

  void initWarrior() {
    CoreSdk.SdkBuilder sdkBuilder = new CoreSdk.SdkBuilder(getApplicationContext());
    sdkBuilder.setDebug(true);
    CoreSdk.init(sdkBuilder);
  }

  void initSensorsData(String serverUrl) {
    SAConfigOptions saConfigOptions = new SAConfigOptions(serverUrl);
    saConfigOptions.enableLog(false);
    // The event types are bit flags joined with OR, so all four are switched on together.
    saConfigOptions.setAutoTrackEventType(SensorsAnalyticsAutoTrackEventType.APP_START
            | SensorsAnalyticsAutoTrackEventType.APP_END
            | SensorsAnalyticsAutoTrackEventType.APP_CLICK
            | SensorsAnalyticsAutoTrackEventType.APP_VIEW_SCREEN);
    SensorsDataAPI.startWithConfigOptions(this, saConfigOptions);
    // The install event is sent only after the SDK has been started with these options.
    trackInstall();
  }

  @Override
  public void onCreate() {
    super.onCreate();
    i.f.a.k(this);
    initSensorsData("https://event-report.analytics.example/sa?project=production");
    initWarrior();
  }
}
