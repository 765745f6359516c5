package com.zenrira.warrior.core.http;

import java.net.CookieHandler;
import java.net.CookieManager;

/**
 * One-time set-up of the HTTP layer, run by CoreSdk.init after the cache is installed: gives
 * HttpURLConnection a process-wide cookie store unless the app has set one.
 */
public class HttpInitializer {

    public static void init() {
        if (CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }
}
