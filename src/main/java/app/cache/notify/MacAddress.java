/*
 * Parses a MAC address written as six colon-separated or hyphen-separated hex pairs, or as three
 * dot-separated groups of four hex digits. The uppercase form of the input is kept for toString,
 * and the 48-bit numeric value drives equals and hashCode. Different notations of the same address
 * are therefore equal yet print differently.
 */
package app.cache.notify;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MacAddress implements Serializable {
  public static final Companion Companion = new Companion();
  // Flag 2 makes the match case-insensitive.
  private static final Pattern ADDRESS_PATTERN = Pattern.compile("[0-9a-f]{2}((:[0-9a-f]{2}){5}|(-[0-9a-f]{2}){5}|[0-9a-f]{2}(\\.[0-9a-f]{4}){2})", 2);
  /**
   * Removing every -, : and . leaves twelve hex digits, e.g. 00:1A:2B:3C:4D:5E becomes
   * 001A2B3C4D5E, which parseAddress reads as a base-16 long.
   */
  private static final Pattern DELIMITER_PATTERN = Pattern.compile("[-:.]");
  private final String canonicalString;
  private final long value;

  public MacAddress(String stringRepresentation) {
    // Validation runs first, so parseAddress only sees a matching string, and its twelve digits
    // always fit in a long.
    if (Companion.isValid(stringRepresentation)) {
      Locale locale = Locale.ROOT;
      String upperCase = stringRepresentation.toUpperCase(locale);
      this.canonicalString = upperCase;
      this.value = Companion.parseAddress(stringRepresentation);
      return;
    }
    throw new IllegalArgumentException("The specified string is of invalid format.".toString());
  }

  public final long getValue() {
    return this.value;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || (!MacAddress.class.equals(obj.getClass()))) {
      return false;
    }
    return this.value == ((MacAddress) obj).value;
  }

  public int hashCode() {
    long bits = this.value;
    // Folds the high 32 bits into the low 32, the same scheme as Long.hashCode.
    return (int) (bits ^ (bits >>> 32));
  }

  public String toString() {
    return this.canonicalString;
  }

  public static boolean isValid(String macAddress) {
    return Companion.isValid(macAddress);
  }

  public static final class Companion {
    private Companion() {
    }

    public final boolean isValid(String macAddress) {
      return MacAddress.ADDRESS_PATTERN.matcher(macAddress).matches();
    }

    private final long parseAddress(String address) {
      Matcher matcher = MacAddress.DELIMITER_PATTERN.matcher(address);
      String replaceAll = matcher.replaceAll("");
      return Long.parseLong(replaceAll, 16);
    }
  }
}
