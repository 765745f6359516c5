package config;

/**
 * Report configuration handed along with each report request.
 */
public enum AppConfig {
    ERROR
}
