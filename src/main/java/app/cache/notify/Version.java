/*
 * Represents a major.minor version with an optional patch number, parsed from text and ordered
 * numerically. Parsing takes two dot-separated numbers and an optional third, and ignores whatever
 * follows, so "1.2.3-beta" gives 1.2.3 and "1.2" gives 1.2 with no patch. equals, hashCode,
 * compareTo and toString all tell 1.2 apart from 1.2.0.
 */
package app.cache.notify;

import java.io.Serializable;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Version implements Comparable<Version>, Serializable {
  public static final Companion Companion = new Companion();
  private static final Pattern VERSION_PATTERN = Pattern.compile("^(\\d+)\\.(\\d+)\\.?(((?<=\\.)\\d+)?).*$");
  private final int major;
  private final int minor;
  private final Integer patch;

  public Version(int major, int minor, Integer patch) {
    this.major = major;
    this.minor = minor;
    this.patch = patch;
  }

  public static final Version parse(String string) {
    return Companion.parse(string);
  }

  public boolean equals(Object obj) {
    if (this != obj) {
      return (obj instanceof Version) && this.major == ((Version) obj).major && this.minor == ((Version) obj).minor && Objects.equals(this.patch, ((Version) obj).patch);
    }
    return true;
  }

  @Override // java.lang.Comparable
  public int compareTo(Version version) {
    // Compares major, then minor, then patch, and returns the first nonzero difference; e.g. 1.4
    // against 1.10 gives 4 - 10 = -6, so 1.4 sorts first.
    int majorDiff = this.major - version.major;
    if (majorDiff != 0) {
      return majorDiff;
    }
    int minorDiff = this.minor - version.minor;
    if (minorDiff != 0) {
      return minorDiff;
    }
    Integer ownPatch = this.patch;
    // A missing patch sorts below any present one, so 1.2 comes before 1.2.0, and two missing
    // patches compare equal.
    if (ownPatch == null) {
      return version.patch == null ? 0 : -1;
    }
    return version.patch == null ? 1 : ownPatch.intValue() - version.patch.intValue();
  }

  public int hashCode() {
    // A 31-based hash over major, minor and patch, where a null patch adds 0, consistent with
    // equals.
    int result = ((this.major * 31) + this.minor) * 31;
    Integer ownPatch = this.patch;
    return result + (ownPatch != null ? ownPatch.hashCode() : 0);
  }

  public String toString() {
    if (this.patch == null) {
      StringBuilder sb = new StringBuilder();
      sb.append(this.major);
      sb.append('.');
      sb.append(this.minor);
      return sb.toString();
    }
    StringBuilder sb2 = new StringBuilder();
    sb2.append(this.major);
    sb2.append('.');
    sb2.append(this.minor);
    sb2.append('.');
    sb2.append(this.patch);
    return sb2.toString();
  }

  public static final class Companion {
    private Companion() {
    }

    public final Version parse(String string) {
      Matcher matcher = Version.VERSION_PATTERN.matcher(string);
      // The pattern always has four groups, so only matches() decides here; a digit run too large
      // for an int makes parseInt throw NumberFormatException below.
      if (!matcher.matches() || matcher.groupCount() < 2) {
        throw new IllegalArgumentException("String was of incorrect format.");
      }
      String group = matcher.group(1);
      Objects.requireNonNull(group);
      int major = Integer.parseInt(group);
      String group2 = matcher.group(2);
      Objects.requireNonNull(group2);
      int minor = Integer.parseInt(group2);
      String group3 = matcher.group(3);
      boolean noPatch = true;
      // Group 3 always takes part in the match but is empty when no patch follows, so an empty
      // group means no patch.
      if (group3 != null && !(group3.length() == 0)) {
        noPatch = false;
      }
      return noPatch ? new Version(major, minor, null) : new Version(major, minor, Integer.valueOf(Integer.parseInt(group3)));
    }
  }
}
