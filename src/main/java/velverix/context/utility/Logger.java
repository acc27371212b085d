/*
 * Gates the SDK's log output on a process-wide debug switch and forwards enabled lines to
 * LogDispatcher at DEBUG or INFO level. A line is written only when this switch is on and the
 * dispatcher's level also allows it; the class also makes random message ids.
 */
package velverix.context.utility;

import android.util.Log;

import java.util.UUID;

import velverix.logging.LogDispatcher;

/**
 * The SDK's log calls. Lines go to velverix.logging only while debugging is enabled.
 */
public class Logger {

    private static final String TAG = "Velverix";
    /**
     * Starts false, so every debug and log call is dropped until setDebugEnabled(true). Being
     * static, the switch covers the whole process.
     */
    private static boolean debugEnabled = false;

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    public static void debug(String message) {
        if (debugEnabled) {
            LogDispatcher.log(Log.DEBUG, TAG, message);
        }
    }

    public static void log(String message) {
        if (debugEnabled) {
            LogDispatcher.log(Log.INFO, TAG, message);
        }
    }

    /**
     * A fresh id for each bulk response, so the server can tell two posts apart.
     */
    public static String getMessageId() {
        // A random UUID string, so two calls practically never return the same id.
        return UUID.randomUUID().toString();
    }
}
