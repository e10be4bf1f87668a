package com.assaabloy.stg.cliq.go.android.main.dialog.event

import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

import java.io.Serializable

/**
 * EventBus 'event' base class for displaying and removing [BaseDialogFragment] instances.
 *
 * @see ShowDialogEvent
 */
open class DialogEvent(
        tag: String,
        title: String?
) : Serializable {

    /** TAG defining the dialog type. (Required.)  */
    val tag: String = tag

    /** Name of specified key. Empty if not given.  */
    val title: String = title ?: ""

    /**
     * Exact class match rather than an instance check, so a DialogEvent never equals a subclass
     * instance with the same tag and title. Subclasses rely on this when they add their own
     * fields.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj == null || javaClass != obj.javaClass) return false
        val event = obj as DialogEvent
        return EqualsBuilder()
                .append(tag, event.tag)
                .append(title, event.title)
                .isEquals()
    }

    override fun hashCode(): Int {
        return HashCodeBuilder(17, 37)
                .append(tag)
                .append(title)
                .toHashCode()
    }

    override fun toString(): String {
        return ToStringBuilder(this)
                .append("tag", tag)
                .append("title", title)
                .toString()
    }

    companion object {

        /**
         * Kept fixed so that serialized events stay readable after compatible changes to the
         * class.
         */
        private const val serialVersionUID = -4142092392048571751L
    }
}
