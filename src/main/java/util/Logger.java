package util;

import android.util.Log;

/**
 * Log switch for the SDK: a message is written when level is at least its weight
 * (error 1, warn 2, info 3, debug 4). CoreSdk sets 4 for debug builds and 1 otherwise.
 */
public class Logger {
    public static int level = 1;

    public static void debug(String tag, String msg) {
        if (level >= 4) {
            Log.d(tag, msg);
        }
    }

    public static void info(String tag, String msg) {
        if (level >= 3) {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        if (level >= 2) {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg) {
        if (level >= 1) {
            Log.e(tag, msg);
        }
    }
}
