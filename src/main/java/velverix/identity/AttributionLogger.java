/*
 * Prefixes attribution messages with "Attribution: " and passes them to Logger, so they appear
 * only while Logger's debug switch is on.
 */
package velverix.identity;

import velverix.context.utility.Logger;

/** Log lines of the attribution parts, written through the SDK's Logger. */
public class AttributionLogger {

    public static void log(String message) {
        Logger.log("Attribution: " + message);
    }
}
