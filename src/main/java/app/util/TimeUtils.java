/*
 * Truncates milliseconds to whole seconds, e.g. 2500 gives 2, keeping -1 as -1.
 */
package app.util;

public final class TimeUtils {

    public static int toSeconds(int timeoutMilliseconds) {
        if (timeoutMilliseconds == -1) {
            return -1;
        } else {
            return timeoutMilliseconds / 1000;
        }
    }
}
