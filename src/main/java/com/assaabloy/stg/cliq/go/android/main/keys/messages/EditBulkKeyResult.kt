/*
 * Base for bulk key edit results that holds the edited key list and compares results by exact
 * class and list contents.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.messages

import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

/**
 * Edit bulk key result.
 */
abstract class EditBulkKeyResult protected constructor(editedKeys: List<KeyDto>) {

    /**
     * Keeps the caller's list reference, while getEditedKeys hands out a new copy on each call.
     */
    private val editedKeys: List<KeyDto> = editedKeys

    /**
     * The edited keys. Immutable.
     */
    fun getEditedKeys(): List<KeyDto> = editedKeys.toList()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as EditBulkKeyResult

        // Lists compare with equals, so the same keys in another order are unequal.
        return EqualsBuilder().apply {
            append(editedKeys, other.editedKeys)
        }.isEquals
    }

    override fun hashCode(): Int {
        // For an empty list, 17*37 plus the List hashCode of 1 gives 630.
        return HashCodeBuilder(17, 37).apply {
            append(editedKeys)
        }.toHashCode()
    }

    override fun toString(): String = ToStringBuilder(this).apply {
        append("editedKeys", editedKeys)
    }.toString()
}
