/*
 * Broadcasts every log line to the registered outputs, in the order they were added.
 */
package velverix.logging;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each line to all of its outputs.
 */
public class LogWriter {

    private final List<LogOutput> outputs = new ArrayList<LogOutput>();

    public void addOutput(LogOutput output) {
        outputs.add(output);
    }

    /**
     * Package-private. An output that throws is skipped, so the remaining outputs still receive
     * the line.
     */
    void write(int level, String tag, String message) {
        for (LogOutput output : outputs) {
            try {
                output.write(level, tag, message);
            } catch (Exception e) {
            }
        }
    }
}
