/*
 * Runs an operation on one listener, or on every value of a map, and logs and swallows any
 * RuntimeException that a listener throws, so one failing listener doesn't stop the rest.
 */
package app.cache.notify;

import android.util.Log;

import app.function.Consumer;

import java.util.Iterator;
import java.util.Map;

public final class ListenerHandler {
  public static final void notifyListener(Object listener, Consumer operation) {
    invokeListener(listener, operation);
  }

  public static final void notifyListeners(Map map, Consumer operation) {
    invokeEachListener(map, operation);
  }

  private static final void invokeListener(Object listener, Consumer operation) {
    try {
      operation.accept(listener);
    } catch (RuntimeException e) {
      Log.e("ListenerHandler", "Caught unexpected exception from listener " + listener, e);
    }
  }

  private static final void invokeEachListener(Map map, Consumer operation) {
    // Only the map's values reach the operation; the keys are ignored.
    Iterator it = map.values().iterator();
    while (it.hasNext()) {
      invokeListener(it.next(), operation);
    }
  }
}
