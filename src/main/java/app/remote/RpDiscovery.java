package app.remote;

/**
 * Result of the remote server's service discovery: the range of API versions it supports. Both
 * bounds are kept as received.
 */
public class RpDiscovery {

  private final int minApiVersion;
  private final int maxApiVersion;

  RpDiscovery(int minApiVersion, int maxApiVersion) {
    this.minApiVersion = minApiVersion;
    this.maxApiVersion = maxApiVersion;
  }

  @Override
  public String toString() {
    return "RpDiscovery{"
        + "minApiVersion=" + minApiVersion
        + ", maxApiVersion=" + maxApiVersion
        + '}';
  }
}
