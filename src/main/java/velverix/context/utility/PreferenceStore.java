/*
 * Static getters and setters over one private SharedPreferences file named by PREFS_NAME, reached
 * through the application context. Every put commits before returning, so a later get in the same
 * process sees the value.
 */
package velverix.context.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's key/value settings, kept in one SharedPreferences file. A missing value reads as
 * false, -1 or "".
 */
public class PreferenceStore {

    private static final String PREFS_NAME = "velverix_sdk_prefs";

    private static SharedPreferences prefs(Context context) {
        // Going through the application context gives the same file whatever Context the caller
        // passes.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, Context context) {
        return prefs(context).getBoolean(key, false);
    }

    public static int getInt(String key, Context context) {
        // A stored -1 reads the same as a missing key, so for ints and longs callers cannot tell
        // the two apart.
        return prefs(context).getInt(key, -1);
    }

    public static long getLong(String key, Context context) {
        return prefs(context).getLong(key, -1L);
    }

    public static String getString(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static void putBoolean(String key, boolean value, Context context) {
        // commit writes to disk on the calling thread before it returns, and its success result is
        // not checked.
        prefs(context).edit().putBoolean(key, value).commit();
    }

    public static void putInt(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).commit();
    }

    public static void putLong(String key, long value, Context context) {
        prefs(context).edit().putLong(key, value).commit();
    }

    public static void putString(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).commit();
    }
}
