/*
 * Wraps one key-store certificate so it can be shown in the certificate list, sorted and passed
 * between screens as a Parcelable. The constructor takes the MksId from the alias and the rest
 * from the certificate: an entry is a reseller certificate when CertificateHandler finds no
 * organizational unit, and its display name is then the common name, otherwise the formatted
 * MksId. The parcel constructor and writeToParcel must keep the same field order, or entries
 * rebuilt after a screen change get mixed-up fields.
 */
package com.assaabloy.stg.cliq.go.android.main.login;

import android.os.Parcel;
import android.os.Parcelable;

import app.key.MksId;
import com.assaabloy.stg.cliq.go.android.domain.MksIdFormatter;
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

class CertificateEntry implements Comparable<CertificateEntry>, Parcelable {

    /**
     * Parcelable needs this creator to rebuild entries from intents and argument bundles; it uses
     * the raw Creator type.
     */
    public static final Creator CREATOR = new Creator() {
        public CertificateEntry createFromParcel(Parcel in) {
            return new CertificateEntry(in);
        }

        public CertificateEntry[] newArray(int size) {
            return new CertificateEntry[size];
        }
    };

    private final String keyStoreAlias;
    private final boolean resellerCertificate;
    private final String displayName;
    private final MksId mksId;
    /**
     * Only the constructors set this field, and equals and hashCode ignore it, so two entries that
     * differ only in expiry are equal.
     */
    private Date lastValidDate;

    CertificateEntry(String keyStoreAlias, X509Certificate certificate) {
        Validate.notNull(keyStoreAlias);
        Validate.notNull(certificate);
        this.keyStoreAlias = keyStoreAlias;
        mksId = getMksIdFromKeyStoreAlias(keyStoreAlias);
        // A missing organizational unit is what marks a reseller certificate; that choice also
        // picks the display name on the next line and the sort group in compareTo.
        resellerCertificate = (CertificateHandler.getOrganizationalUnit(certificate) == null);
        displayName = resellerCertificate ? CertificateHandler.getCommonName(certificate) : MksIdFormatter.parseToString(mksId);
        lastValidDate = certificate.getNotAfter();
    }

    /**
     * Reads in exactly the order writeToParcel writes: alias, flag byte, expiry millis, display
     * name, serialized MksId.
     */
    private CertificateEntry(Parcel in) {
        keyStoreAlias = in.readString();
        resellerCertificate = in.readByte() != 0;
        lastValidDate = new Date(in.readLong());
        displayName = in.readString();
        mksId = (MksId) in.readSerializable();
    }

    /**
     * Only the text before the first "#" in the trimmed alias is parsed; for an alias "X#Y" the
     * parser gets "X", and an alias with no "#" is passed whole.
     */
    private static MksId getMksIdFromKeyStoreAlias(String keyStoreAlias) {
        return MksIdFormatter.createFromString(keyStoreAlias.trim().split("#")[0]);
    }

    String getKeyStoreAlias() {
        return keyStoreAlias;
    }

    boolean isResellerCertificate() {
        return resellerCertificate;
    }

    String getDisplayName() {
        return displayName;
    }

    MksId getMksId() {
        return mksId;
    }

    /**
     * Returns a copy, so a caller that changes the returned Date cannot change the stored expiry.
     */
    public Date getLastValidDate() {
        return (Date) lastValidDate.clone();
    }

    @Override
    public int compareTo(CertificateEntry rhs) {
        // Reseller entries sort among themselves by display name; system entries sort by AA code
        // and then by MKS name.
        if (resellerCertificate && rhs.resellerCertificate) {
            // Compare common names
            return displayName.compareTo(rhs.displayName);
        } else if (!resellerCertificate && !rhs.resellerCertificate) {

            // Compare by system
            if (mksId.getAaCode() == rhs.mksId.getAaCode()) {
                // Compare by MKS name
                return mksId.getMksName().getName().compareTo(rhs.mksId.getMksName().getName());
            } else {
                // A negative difference puts the lower code first; for AA codes 3 and 5 the result
                // is -2, so the entry with code 3 sorts before the one with 5.
                return mksId.getAaCode() - rhs.mksId.getAaCode();
            }
        } else {
            // In a mixed pair the reseller entry always sorts first.
            return resellerCertificate ? -1 : 1;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CertificateEntry that = (CertificateEntry) o;

        // CertificateListFragment removes a parcelled copy from its adapter, and that works only
        // because equality goes by these four fields and not by identity.
        return new EqualsBuilder()
                .append(keyStoreAlias, that.keyStoreAlias)
                .append(resellerCertificate, that.resellerCertificate)
                .append(displayName, that.displayName)
                .append(mksId, that.mksId)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(keyStoreAlias)
                .append(resellerCertificate)
                .append(displayName)
                .append(mksId)
                .toHashCode();
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("keyStoreAlias", keyStoreAlias)
                .append("resellerCertificate", resellerCertificate)
                .append("displayName", displayName)
                .append("mksId", mksId)
                .append("lastValidDate", lastValidDate)
                .build();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(keyStoreAlias);
        dest.writeByte((byte) (resellerCertificate ? 1 : 0));
        // Stored as epoch milliseconds and turned back into a Date by the parcel constructor.
        dest.writeLong(lastValidDate.getTime());
        dest.writeString(displayName);
        dest.writeSerializable(mksId);
    }
}
