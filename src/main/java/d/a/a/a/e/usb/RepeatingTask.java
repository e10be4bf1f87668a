/*
 * Runs an action every intervalMs on a handler until stopped, by reposting the same tick Runnable
 * after each run.
 */
package d.a.a.a.e.usb;

import android.os.Handler;

class RepeatingTask {
    private final Handler handler;
    private final Runnable action;
    private final long intervalMs;
    private final Runnable tick = this::onTick;
    private boolean running;

    RepeatingTask(Handler handler, long intervalMs, Runnable action) {
        this.handler = handler;
        this.action = action;
        this.intervalMs = intervalMs;
    }

    private void onTick() {
        // Clearing pending ticks first means a double start() collapses to one scheduled tick
        // after the first run.
        handler.removeCallbacks(tick);
        if (!running)
            return;
        action.run();
        handler.postDelayed(tick, intervalMs);
    }

    void start() {
        this.running = true;
        handler.postDelayed(tick, intervalMs);
    }

    void stop() {
        this.running = false;
        handler.removeCallbacks(tick);
    }
}
