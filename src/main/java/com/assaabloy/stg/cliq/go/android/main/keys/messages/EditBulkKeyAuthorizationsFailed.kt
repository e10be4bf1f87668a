/*
 * Failed bulk edit result whose ErrorCode takes part in equality, hashing and toString.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.messages

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

class EditBulkKeyAuthorizationsFailed(editedKeys: List<KeyDto>, val errorCode: ErrorCode) : EditBulkKeyResult(editedKeys) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // An exact class match is required, so the succeeded variant with the same keys is never
        // equal.
        if (other == null || EditBulkKeyAuthorizationsFailed::class.java != other.javaClass) return false

        other as EditBulkKeyAuthorizationsFailed

        return EqualsBuilder()
            .appendSuper(super.equals(other))
            .append(errorCode, other.errorCode)
            .isEquals
    }

    override fun hashCode(): Int {
        // With an empty key list the base hash is 630, so the total becomes 17*37+630 = 1259, then
        // 1259*37 plus the errorCode hash.
        return HashCodeBuilder(17, 37)
            .appendSuper(super.hashCode())
            .append(errorCode)
            .toHashCode()
    }

    override fun toString(): String = ToStringBuilder(this)
        .appendSuper(super.toString())
        .append("errorCode", errorCode)
        .toString()
}
