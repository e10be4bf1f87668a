/*
 * Holds what the UI needs to show one certificate. createFrom builds an entry from a key store
 * alias and an X509 certificate. Entries sort with reseller certificates first, and they travel
 * between Android components as Parcelables. writeToParcel and createFromParcel must keep the same
 * field order: alias, reseller flag as an int, display name, MKS id, then last valid date.
 */
package com.assaabloy.stg.cliq.go.android.main.login.certificate

import android.os.Parcel
import android.os.Parcelable
import app.key.MksId
import com.assaabloy.stg.cliq.go.android.domain.MksIdFormatter
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler
import java.security.cert.X509Certificate
import java.util.Date

/**
 * Data class with the basic information needed in the UI to show a certificate
 */
data class CertificateEntry(
    var keyStoreAlias: String,
    var isResellerCertificate: Boolean,
    var displayName: String,
    var mksId: MksId,
    var lastValidDate: Date
) : Comparable<CertificateEntry>, Parcelable {

    /**
     * Reseller entries come before all others and sort among themselves by display name; the
     * others sort by aaCode, then by the text of mksName. For example, aaCode 3 against 5 gives
     * -2, so the first entry sorts earlier.
     */
    override fun compareTo(other: CertificateEntry) =
        if (isResellerCertificate && other.isResellerCertificate) {
            displayName.compareTo(other.displayName)
        } else if (isResellerCertificate || other.isResellerCertificate) {
            if (isResellerCertificate) -1 else 1
        } else if (mksId.aaCode != other.mksId.aaCode) {
            mksId.aaCode - other.mksId.aaCode
        } else {
            mksId.mksName.toString().compareTo(other.mksId.mksName.toString())
        }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(keyStoreAlias)
        parcel.writeInt(if (isResellerCertificate) 1 else 0)
        parcel.writeString(displayName)
        parcel.writeSerializable(mksId)
        parcel.writeSerializable(lastValidDate)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CertificateEntry> = object : Parcelable.Creator<CertificateEntry> {
            override fun createFromParcel(src: Parcel): CertificateEntry {
                // Reads must mirror the order in writeToParcel, or fields get the wrong values; a
                // null string here throws through the !! assertion.
                val keyStoreAlias: String = src.readString()!!
                val isResellerCertificate: Boolean = src.readInt() != 0
                val displayName: String = src.readString()!!
                val mksId: MksId = src.readSerializable() as MksId
                val validTo: Date = src.readSerializable() as Date
                return CertificateEntry(keyStoreAlias, isResellerCertificate, displayName, mksId, validTo)
            }

            override fun newArray(size: Int): Array<CertificateEntry?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Trimming drops leading and trailing characters up to and including space. An alias with
         * no '#' is passed on whole.
         */
        private fun getMksIdFromKeyStoreAlias(keyStoreAlias: String): MksId {
            // The MKS id is the part of the alias before the first '#'
            val content = keyStoreAlias.trim { it <= ' ' }.split("#")
            return MksIdFormatter.createFromString(content[0])
        }

        fun createFrom(keyStoreAlias: String, certificate: X509Certificate): CertificateEntry {
            val mksId = getMksIdFromKeyStoreAlias(keyStoreAlias)
            // A certificate without an organizational unit counts as a reseller certificate and is
            // named by its common name; any other is named by its formatted MKS id.
            val isReseller = CertificateHandler.getOrganizationalUnit(certificate) == null
            val displayName = if (isReseller) CertificateHandler.getCommonName(certificate)!! else MksIdFormatter.parseToString(mksId)
            val lastValidDate = certificate.notAfter!!
            return CertificateEntry(keyStoreAlias, isReseller, displayName, mksId, lastValidDate)
        }
    }
}
