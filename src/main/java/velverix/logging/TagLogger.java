/*
 * Sends lines to the Android log under its own fixed tag, folding the caller's tag into the
 * message text.
 */
package velverix.logging;

import android.util.Log;

/**
 * Writes lines to android.util.Log under one tag.
 */
public class TagLogger implements LogOutput {

    private final String tag;

    public TagLogger(String tag) {
        this.tag = tag;
    }

    @Override
    public void write(int level, String tag, String message) {
        Log.println(level, this.tag, tag + ": " + message);
    }
}
