package com.assaabloy.stg.cliq.go.android.main.dialog.event

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.assaabloy.stg.cliq.go.android.main.dialog.BaseDialogFragment
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder
import java.util.concurrent.atomic.AtomicInteger

/**
 * Base class for all dialog events that show a dialog.
 * An DialogEvent will also be able to create a DismissDialogEvent which could be used to dismiss
 * this specific DialogEvent.
 * A show-dialog-event may want fulfill three different criteria:
 * - use a specific dialog id
 * - use a specific DialogFragment
 * - use the same DialogFragment instance that is currently showing
 */
abstract class ShowDialogEvent protected constructor(tag: String, title: String?) : DialogEvent(tag, title) {

    /**
     * Process-wide counter, so every instance gets a distinct id, even when events are created on
     * several threads. The dismiss event uses this id to target one specific dialog.
     */
    private val id = ID_GENERATOR.getAndIncrement()

    /**
     * Equality ignores id. Two events of the same class compare equal whenever the superclass
     * fields match, even if their ids differ.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        return EqualsBuilder().appendSuper(super.equals(other)).isEquals
    }

    val dismissEvent: DismissDialogEvent
        get() = DismissSpecificDialogEvent(tag, id, title)
    open val message: String?
        get() = tag

    /**
     * Get the DialogId that this DialogEvent is referencing
     */
    fun getId(): Int {
        return id
    }

    abstract val newDialogFragment: BaseDialogFragment

    override fun hashCode(): Int {
        // Like equals, this leaves id out, so equal events always hash the same.
        return HashCodeBuilder(17, 37).appendSuper(super.hashCode()).toHashCode()
    }

    fun prepareDialogFragment(dialogFragment: Fragment) {
        // requireArguments throws IllegalStateException if the fragment has no arguments Bundle,
        // so arguments must be set before this is called.
        val fragmentArguments = dialogFragment.requireArguments()
        prepareDialogFragmentArguments(fragmentArguments)
    }

    open fun shouldAutoClose(): Boolean {
        return false
    }

    override fun toString(): String {
        return ToStringBuilder(this)
            .appendSuper(super.toString())
            .append("id", id)
            .toString()
    }

    protected abstract fun prepareDialogFragmentArguments(arguments: Bundle)

    /**
     * Returns whether or not this dialogEvent matches another dialogEvent in the sense that
     * the same DialogFragment should be used.
     */
    fun usesSameDialogFragment(event: ShowDialogEvent): Boolean {
        // True only for the "GenericDialogFragment" tag and an equal event. Any other tag never
        // reuses a fragment.
        return ("GenericDialogFragment" == tag
                && this == event)
    }

    companion object {
        private const val serialVersionUID = -1080350316779465404L
        private val ID_GENERATOR = AtomicInteger(0)
    }
}
