package app.cache.notify;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

public final class BooleanFlag implements Serializable {
  /**
   * The value is the counter's parity, so one atomic increment flips it. A wrap from MAX_VALUE to
   * MIN_VALUE keeps the alternation.
   */
  private final AtomicInteger state;

  public BooleanFlag(boolean value) {
    this.state = new AtomicInteger(BooleanIntConverter.toInt(value));
  }

  public final boolean get() {
    return BooleanIntConverter.toBoolean(this.state.get());
  }

  // Returns the previous value and flips the flag, since the state is read by its parity.
  public final boolean getAndSet() {
    return BooleanIntConverter.toBoolean(this.state.getAndIncrement());
  }

  public final void set(boolean value) {
    this.state.set(BooleanIntConverter.toInt(value));
  }

  public String toString() {
    String bool = Boolean.toString(get());
    return bool;
  }
}
