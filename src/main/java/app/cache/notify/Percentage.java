/*
 * Holds a whole-number percentage from 0 to 100 inclusive, compared and hashed by its value and
 * printed with a percent sign, e.g. 42 prints as 42%.
 */
package app.cache.notify;

import java.io.Serializable;

public final class Percentage implements Serializable {
  public static final Percentage HUNDRED = new Percentage(100);
  public static final Percentage ZERO = new Percentage(0);
  private final int value;

  public Percentage(int value) {
    this.value = value;
    // Out-of-range values such as -1 or 101 throw, so no instance is ever returned with them.
    if (!(value >= 0 && value <= 100)) {
      throw new IllegalArgumentException("Value is not in range".toString());
    }
  }

  public final int getValue() {
    return this.value;
  }

  public boolean equals(Object obj) {
    if (this != obj) {
      return (obj instanceof Percentage) && this.value == ((Percentage) obj).value;
    }
    return true;
  }

  public int hashCode() {
    return this.value;
  }

  public String toString() {
    return this.value + "%";
  }
}
