/*
 * Contract that LogWriter fans each line out to; RotatingLogFile and TagLogger implement it.
 */
package velverix.logging;

/**
 * One place a log line goes to.
 */
public interface LogOutput {
    void write(int level, String tag, String message);
}
