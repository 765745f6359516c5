/*
 * Picks the base address of the video API from the environment that EnvironmentConfig reports. The
 * URL fields are public and reassignable, and they are read again on every call.
 */
package app.config;

import env.config.EnvironmentConfig;

public class ApiHost {
    public static String prodUrl = "https://api-vod.video-host.example";
    public static String testUrl = "https://test-api-vod.video-host.example";
    public static String devUrl = "https://test-api-vod.video-host.example";
    
    public static String getBaseUrl() {
        switch (EnvironmentConfig.getEnvironment()) {
            case DEV:
                return devUrl;
            case PRE:
                // PRE uses the production host.
                return prodUrl;
            case TEST:
                return testUrl;
            default:
                // Any other environment gets this fixed literal, so reassigning prodUrl does not
                // change it.
                return "https://api-vod.video-host.example";
        }
    }
}
