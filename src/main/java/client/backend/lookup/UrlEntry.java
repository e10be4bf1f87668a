/*
 * Gson-mapped record of one directory entry holding five URLs, with @SerializedName tying each
 * JSON key to its field. Equality and hashing cover all five fields and tolerate nulls, while
 * getters exist for only three of them.
 */
package client.backend.lookup;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

class UrlEntry {

  @SerializedName("remoteServerUrlPrimary")
  private String primaryUrl;

  @SerializedName("remoteServerUrlSecondary")
  private String secondaryUrl;

  @SerializedName("cwmUrl")
  private String cwmUrl;

  @SerializedName("enrolmentUrl")
  private String enrollmentUrl;

  @SerializedName("publicRemoteServerUrl")
  private String publicUrl;

  /**
   * Gson creates instances through this no-arg constructor and then sets fields by reflection, so
   * any key missing from the JSON leaves its field null.
   */
  UrlEntry() {
    // Needed for GSON.
  }

  /**
   * The primary and secondary URLs stay null, so such an entry equals a parsed one only if that
   * JSON also lacked those two keys.
   */
  UrlEntry(String cwmUrl, String enrollmentUrl, String publicUrl) {
    this.cwmUrl = cwmUrl;
    this.enrollmentUrl = enrollmentUrl;
    this.publicUrl = publicUrl;
  }

  String getCwmUrl() {
    return cwmUrl;
  }

  String getEnrollmentUrl() {
    return enrollmentUrl;
  }

  String getPublicUrl() {
    return publicUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || UrlEntry.class != o.getClass()) {
      return false;
    }
    UrlEntry urlEntry = (UrlEntry) o;
    return Objects.equals(enrollmentUrl, urlEntry.enrollmentUrl)
        && Objects.equals(cwmUrl, urlEntry.cwmUrl)
        && Objects.equals(publicUrl, urlEntry.publicUrl)
        && Objects.equals(primaryUrl, urlEntry.primaryUrl)
        && Objects.equals(secondaryUrl, urlEntry.secondaryUrl);
  }

  @Override
  public int hashCode() {
    // Folds the five hashes in the same order that equals compares the fields, using
    // Objects.hashCode so that a null field counts as 0; an entry with all fields null hashes to
    // 0.
    return (((Objects.hashCode(enrollmentUrl) * 31 + Objects.hashCode(cwmUrl)) * 31 + Objects.hashCode(publicUrl)) * 31
        + Objects.hashCode(primaryUrl)) * 31 + Objects.hashCode(secondaryUrl);
  }

  @Override
  public String toString() {
    // The public URL is labelled with its JSON key rather than its field name.
    return "UrlEntry{"
        + "enrollmentUrl='" + enrollmentUrl + '\''
        + ", cwmUrl='" + cwmUrl + '\''
        + ", publicRemoteServerUrl='" + publicUrl + '\''
        + ", remoteServerUrlPrimary='" + primaryUrl + '\''
        + ", remoteServerUrlSecondary='" + secondaryUrl + '\''
        + '}';
  }
}
