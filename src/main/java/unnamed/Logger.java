/*
 * Every method passes the message through String.valueOf, so a null message is logged as the text
 * "null" and never reaches Log as null. The short names d and e forward to debug and error.
 */
package unnamed;

import android.util.Log;

/**
 * The app's log: each call writes one line to the Android log under the caller's tag.
 * log, c and d write at debug level, e at error level.
 */
public class Logger {

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void d(String tag, String message) {
        debug(tag, message);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }
}
