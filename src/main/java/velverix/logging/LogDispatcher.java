/*
 * Holds one process-wide writer and minimum level, changed only together under the class lock.
 * Until configure is called, the level is Integer.MAX_VALUE and the writer is null, so every line
 * is dropped. Levels compare as ints, so with a DEBUG minimum an INFO line passes.
 */
package velverix.logging;

/**
 * Sends lines at or above the configured level to the configured writer.
 */
public class LogDispatcher {

    private static LogWriter writer = null;
    private static int minLevel = Integer.MAX_VALUE;

    public static synchronized void configure(LogWriter logWriter, int level) {
        writer = logWriter;
        minLevel = level;
    }

    public static synchronized void log(int level, String tag, String message) {
        if (writer != null && level >= minLevel) {
            writer.write(level, tag, message);
        }
    }
}
