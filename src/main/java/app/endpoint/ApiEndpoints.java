/*
 * Picks the report service base URL for the configured environment: DEV and TEST use the test host
 * and PRE the production one. Any other value falls back to the production address as a literal.
 */
package app.endpoint;

import env.config.EnvironmentConfig;

public class ApiEndpoints {

    public static String productionUrl = "https://api-report.example";
    public static String testUrl = "https://test-api-report.example";
    public static String devUrl = "https://test-api-report.example";

    public static String getBaseUrl() {
        switch (EnvironmentConfig.getEnvironment()) {
            case DEV:
                return devUrl;
            case PRE:
                return productionUrl;
            case TEST:
                return testUrl;
        }
        return "https://api-report.example";
    }
}
