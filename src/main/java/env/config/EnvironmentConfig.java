/*
 * Holds one static Environment shared by the whole process, starting as ONLINE and readable or
 * replaceable from anywhere.
 */
package env.config;

import com.zenrira.warrior.core.env.Environment;

public class EnvironmentConfig {

    private static Environment environment = Environment.ONLINE;

    public static Environment getEnvironment() {
        return environment;
    }

    public static void setEnvironment(Environment environment) {
        // A null argument is ignored, so getEnvironment never returns null.
        if (environment != null) {
            EnvironmentConfig.environment = environment;
        }
    }
}
