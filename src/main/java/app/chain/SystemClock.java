/*
 * Gives the current wall-clock time in milliseconds since the Unix epoch.
 */
package app.chain;

public class SystemClock {
    public long now() {
        return System.currentTimeMillis();
    }
}
