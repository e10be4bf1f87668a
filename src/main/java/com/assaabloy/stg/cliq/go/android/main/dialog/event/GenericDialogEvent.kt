/*
 * Describes one generic dialog under the fixed tag "GenericDialogFragment": its style, its texts,
 * and the objects to fire on close or confirm. The display side gets a new GenericDialogFragment
 * from newDialogFragment and fills its arguments with prepareDialogFragmentArguments. When the
 * dialog closes, performCloseEvent runs or posts the close event. createDismissDialog builds a
 * dismiss event that matches by tag and title, so a dialog is found again by its title.
 */
package com.assaabloy.stg.cliq.go.android.main.dialog.event

import android.os.Bundle
import android.text.TextUtils

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.dialog.BaseDialogFragment
import com.assaabloy.stg.cliq.go.android.main.dialog.GenericDialogFragment
import com.assaabloy.stg.cliq.go.android.main.dialog.GenericDialogFragment.Style

import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.Validate
import org.apache.commons.lang3.builder.EqualsBuilder
import org.apache.commons.lang3.builder.HashCodeBuilder
import org.apache.commons.lang3.builder.ToStringBuilder

import java.io.Serializable

/**
 * Generic dialog event.
 *
 * This event class provides information about things like style (error, progress etc.),
 * main and sub text as well as a [title].
 */
class GenericDialogEvent(
        private val style: Style,
        title: String?,
        private val text: String,
        private val subText: String?,
        private val autoClose: Boolean,
        private val closeText: String,
        private val closeEvent: Serializable?,
        private val confirmText: String,
        /** Event or [SerializableAction] used when the user confirms the confirmation dialog.  */
        val confirmEvent: Serializable?
) : ShowDialogEvent("GenericDialogFragment", title) {

    /**
     * Validate.notEmpty rejects an empty main text with an IllegalArgumentException;
     * whitespace-only text still passes here.
     */
    init {
        Validate.notEmpty(text)
    }

    /**
     * Compares tag and title via appendSuper, then every field of its own. A new field must be
     * added here, in hashCode and in toString so that equal events hash alike.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj == null || javaClass != obj.javaClass) return false
        val that = obj as GenericDialogEvent
        return EqualsBuilder()
                .appendSuper(super.equals(obj))
                .append(style, that.style)
                .append(text, that.text)
                .append(subText, that.subText)
                .append(autoClose, that.autoClose)
                .append(closeEvent, that.closeEvent)
                .append(closeText, that.closeText)
                .append(confirmText, that.confirmText)
                .append(confirmEvent, that.confirmEvent)
                .isEquals()
    }

    /**
     * For text "Failed" and subText "(E12)" this gives "Failed", a platform line separator, then
     * "(E12)"; a null or empty subText leaves only the text.
     */
    override val message: String
        get() = if (TextUtils.isEmpty(subText)) {
            this.text
        } else {
            String.format("%s%n%s", text, subText)
        }

    override val newDialogFragment: BaseDialogFragment get() {
        return GenericDialogFragment()
    }

    override fun hashCode(): Int {
        return HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(style)
                .append(text)
                .append(subText)
                .append(autoClose)
                .append(closeText)
                .append(closeEvent)
                .append(confirmText)
                .append(confirmEvent)
                .toHashCode()
    }

    /**
     * SerializableAction is checked first so actions run directly instead of being posted; the
     * smart cast works because closeEvent is a private val. Any other non-null object goes to the
     * event bus.
     */
    fun performCloseEvent() {
        if (closeEvent is SerializableAction) {
            closeEvent.performAction()
        } else if (closeEvent == null) {
            Logger.verbose(TAG, "Event was null (may be expected). Ignoring...")
        } else {
            EventBusProvider.post(closeEvent)
        }
    }

    /**
     * Style and text are always written. The four texts go through the String overload of
     * putOptionalArgument, so a blank value, such as the empty confirmText of non-confirmation
     * dialogs, removes its key instead of being stored.
     */
    override fun prepareDialogFragmentArguments(arguments: Bundle) {
        arguments.putSerializable("GenericDialogFragment.ARG_STYLE", style)
        arguments.putString("GenericDialogFragment.ARG_TEXT", text)
        putOptionalArgument(arguments, "GenericDialogFragment.ARG_TITLE", title)
        putOptionalArgument(arguments, "GenericDialogFragment.ARG_SUB_TEXT", subText)
        putOptionalArgument(arguments, "GenericDialogFragment.ARG_CLOSE_TEXT", closeText)
        putOptionalArgument(arguments, "GenericDialogFragment.ARG_CLOSE_EVENT", closeEvent)
        putOptionalArgument(arguments, "GenericDialogFragment.ARG_CONFIRM_TEXT", confirmText)
        putOptionalArgument(arguments, "GenericDialogFragment.ARG_CONFIRM_EVENT", confirmEvent)
    }

    override fun shouldAutoClose(): Boolean {
        return autoClose
    }

    override fun toString(): String {
        return ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("style", style)
                .append("text", text)
                .append("subText", subText)
                .append("autoClose", autoClose)
                .append("closeText", closeText)
                .append("closeEvent", closeEvent)
                .append("confirmText", confirmText)
                .append("confirmEvent", confirmEvent)
                .toString()
    }

    companion object {
        const val TAG = "GenericDialogEvent"

        private const val serialVersionUID = -3580513856540798504L

        /**
         * The identifier becomes the title, so the result dismisses a generic dialog whose title
         * equals it.
         */
        @JvmStatic
        fun createDismissDialog(identifier: String): DismissDialogEvent {
            return DismissDialogEvent("GenericDialogFragment", identifier)
        }
    }
}

/**
 * Removing the key on null keeps a reused Bundle from holding a value left by an earlier event.
 */
private fun putOptionalArgument(arguments: Bundle, key: String, value: Serializable?) {
    if (value == null) {
        arguments.remove(key)
    } else {
        arguments.putSerializable(key, value)
    }
}

/**
 * Blank strings count as absent, so whitespace-only labels are dropped the same way as null.
 */
private fun putOptionalArgument(arguments: Bundle, key: String, value: String?) {
    if (StringUtils.isBlank(value)) {
        arguments.remove(key)
    } else {
        arguments.putString(key, value)
    }
}
