/*
 * Initializes the SDK from a builder. init stores the application context in the static field that
 * getContext returns, passes the builder's executor to ThreadUtils, sets the logger level from the
 * debug flag, installs the HTTP response cache and then runs HttpInitializer; getContext returns
 * null until init has run.
 */
package com.zenrira.warrior.core;

import android.content.Context;

import com.zenrira.warrior.core.http.HttpExecutor;
import com.zenrira.warrior.core.http.HttpInitializer;
import com.zenrira.warrior.core.thread.ThreadUtils;
import env.config.EnvironmentConfig;

import java.io.File;
import java.util.concurrent.ThreadPoolExecutor;

import util.Logger;

public class CoreSdk {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static class SdkBuilder{
        private boolean debug=false;
        private Context context;
        private ThreadPoolExecutor executor=null;

        public SdkBuilder(Context context) {
            this.context = context.getApplicationContext();
        }

        public static Context getContext(SdkBuilder sdkBuilder) {
            return sdkBuilder.context;
        }

        public static ThreadPoolExecutor getExecutor(SdkBuilder sdkBuilder) {
            return sdkBuilder.executor;
        }

        public static boolean isDebug(SdkBuilder sdkBuilder) {
            return sdkBuilder.debug;
        }

        public SdkBuilder setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }
    }

    public static void init(SdkBuilder sdkBuilder) {
        EnvironmentConfig.setEnvironment(EnvironmentConfig.getEnvironment());
        context=SdkBuilder.getContext(sdkBuilder).getApplicationContext();
        // A null executor here leaves ThreadUtils to build its own pool on the first execute.
        ThreadUtils.setExecutor(SdkBuilder.getExecutor(sdkBuilder));
        Logger.level=SdkBuilder.isDebug(sdkBuilder)?4:1;
        // 10*1024*1024 is 10485760 bytes, a 10 MiB cache kept in the BSYhttp folder under the app
        // cache directory.
        HttpExecutor.installCache(new File(context.getCacheDir(),"BSYhttp"),10*1024*1024);
        HttpInitializer.init();
    }
}
