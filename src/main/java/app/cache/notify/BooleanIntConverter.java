/*
 * Maps a boolean to 1 or 0 and reads an int back by its parity, so any odd int counts as true and
 * any even int as false.
 */
package app.cache.notify;

public final class BooleanIntConverter {
  public static final int toInt(boolean value) {
    boolToInt(value);
    return value ? 1 : 0;
  }

  public static final boolean toBoolean(int value) {
    return isOdd(value);
  }

  private static final int boolToInt(boolean value) {
    return value ? 1 : 0;
  }

  private static final boolean isOdd(int value) {
    return value % 2 != 0;
  }
}
