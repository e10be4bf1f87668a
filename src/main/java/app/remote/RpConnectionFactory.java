/*
 * Lazily creates one shared RpConnection using double-checked locking: the volatile field lets the
 * fast path return a fully built instance without locking, and the synchronized block checks again
 * so that concurrent first callers build only one instance.
 */
package app.remote;

import android.content.Context;

import app.platform.log.Logger;

/**
 * Creates the single {@link RpConnection} instance.
 */
public final class RpConnectionFactory {

  private static volatile RpConnection instance;

  private RpConnectionFactory() {
  }

  public static RpConnection getInstance(Context context) {
    RpConnection result = instance;
    if (result != null) {
      return result;
    }
    synchronized (RpConnectionFactory.class) {
      if (instance == null) {
        // Only the context from the first successful call is used; later calls ignore their
        // context argument.
        result = new RpConnection(context);
        instance = result;
        Logger.info("RpConnectionFactory", String.format("New instance created: [%s])", instance));
      } else {
        result = instance;
      }

      return result;
    }
  }
}
