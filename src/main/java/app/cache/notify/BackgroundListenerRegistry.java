package app.cache.notify;

import android.os.Handler;

/**
 * Each listener serves as both key and value, so the three add methods differ only in which put
 * variant they call.
 */
public final class BackgroundListenerRegistry<L> extends NotifyingCache<L, L> {
  public BackgroundListenerRegistry() {
    this(NotifyingCache.backgroundHandler);
  }

  public BackgroundListenerRegistry(Handler backgroundThreadHandler) {
    super(backgroundThreadHandler, true);
  }

  public final void addQueued(L listener) {
    putQueued(listener, listener);
  }

  public final void addImmediate(L listener) {
    putImmediate(listener, listener);
  }

  public final void addWeak(L listener) {
    putWeak(listener, listener);
  }
}
