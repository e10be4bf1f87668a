package com.assaabloy.stg.cliq.go.android.main.dialog.event

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

/**
 * A dialog dismiss event that explicitly indicates a specific event id.
 * It dismisses only the dialog fragment matching tag, title and event id.
 *
 * @see DismissDialogEvent
 */
class DismissSpecificDialogEvent(
        tag: String,
        private val id: Int,
        title: String
) : DismissDialogEvent(tag, title) {

    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        // Exact class match, so this never equals a plain DismissDialogEvent with the same tag and
        // title. The super check then compares tag and title.
        if (obj == null || javaClass != obj.javaClass) return false
        val that = obj as DismissSpecificDialogEvent
        return EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(id, that.id)
                .isEquals()
    }

    override fun hashCode(): Int {
        // Includes id so that hashCode stays consistent with equals.
        return HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(id)
                .toHashCode()
    }

    /**
     * Compares the id, tag and title and
     * returns a boolean indicating whether the given [dialogFragment] matches this.
     */
    override fun matches(dialogFragment: ShowDialogEvent): Boolean {
        // Narrows the base match: the shown event's id must also equal this id.
        return super.matches(dialogFragment) &&
                id == dialogFragment.getId()
    }

    override fun toString(): String {
        return ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("id", id)
                .toString()
    }

    companion object {
        private const val serialVersionUID = 8089033155237966929L
    }
}
