package app.platform;

/**
 * A utility class for handing {@link Runnable Runnables} to a dispatcher.
 */
public final class ThreadUtil {

    private static volatile Dispatcher dispatcher;

    /**
     * Sets the dispatcher that post hands runnables to; the app start calls this.
     */
    public static void init(Dispatcher dispatcher) {
        ThreadUtil.dispatcher = dispatcher;
    }

    /**
     * Hands the given runnable to the dispatcher.
     *
     * @param runnable The runnable to run
     */
    public static void post(Runnable runnable) {
        // Throws IllegalStateException until a dispatcher is set. The runnable is only handed over
        // here, not run.
        checkInitialized();
        dispatcher.post(runnable);
    }

    private static void checkInitialized() {
        if (dispatcher == null) {
            throw new IllegalStateException("ThreadUtil not initialized.");
        }
    }

    public interface Dispatcher {

        void post(Runnable runnable);
    }
}
