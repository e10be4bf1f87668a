package com.assaabloy.stg.cliq.go.android.main.dialog.event

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableRepository
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.main.dialog.GenericDialogFragment.Style

import app.cache.notify.MacAddress
import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import app.platform.Defaults

import java.io.Serializable

/**
 * Marks title and close text as unset. A title or close text set explicitly to an empty string
 * also counts as unset and gets the default.
 */
private const val NONE = ""

/**
 * Response builder for dialog fragments.
 */
class DialogEventBuilder(

        private val blePdRepository: UnmodifiableRepository<MacAddress, BlePd> = BlePdRepositoryFactory.getRepository(),
        private val usbPdRepository: UnmodifiableRepository<String, UsbPd> = UsbPdRepositoryFactory.getRepository()) {

    private var title = ""
    private var keyId = ""
    private var text = ""
    private var subText = ""
    private var closeText = ""
    private var closeEvent: Serializable? = null

    /**
     * A valid MAC string is looked up in both repositories, and both lookups run before
     * Defaults.firstNonNull sees them. Any other string is looked up only in the USB repository.
     */
    private fun getKey(keyId: String): AbstractKeyContainer? {
        val pd: AbstractKeyContainer?
        pd = when {
            MacAddress.isValid(keyId) -> {
                val macAddress = MacAddress(keyId)
                Defaults.firstNonNull(blePdRepository.get(macAddress), usbPdRepository.get(keyId))
            }
            else -> usbPdRepository.get(keyId)
        }
        return pd
    }

    /**
     * keyId is never null from the builder, so with no key set the lookup runs on an empty string.
     * Any miss yields the generic unknown label.
     */
    private fun getKeyName(keyId: String?): String {
        val pd = if (keyId != null) getKey(keyId) else null
        return pd?.name ?: ContextProvider.getString(R.string.generic_unknown)
    }

    /**
     * Whitespace-only text counts as missing. A failure here happens before any builder state is
     * changed.
     */
    @Throws(IllegalStateException::class)
    private fun validateTextEntered() {
        if (text.isBlank()) {
            throw IllegalStateException("Text must be set.")
        }
    }

    /**
     * Builds confirmation dialog allowing the user to confirm the action associated with the given [confirmAction].
     */
    fun buildConfirmation(confirmAction: SerializableAction): GenericDialogEvent {
        return buildConfirmation(confirmAction as Serializable)
    }

    /**
     * Builds confirmation dialog allowing the user to confirm the action associated with the given [confirmEvent].
     */
    fun buildConfirmation(confirmEvent: Serializable): GenericDialogEvent {
        val defaultConfirmText = ContextProvider.getString(R.string.action_confirm)
        val defaultCancelText = ContextProvider.getString(R.string.action_cancel)
        return buildConfirmation(defaultConfirmText, confirmEvent, defaultCancelText)
    }

    /**
     * Build a confirmation dialog by the specified [confirmText] and [confirmAction] and will have default "cancel" text.
     */
    fun buildConfirmation(confirmText: String, confirmAction: SerializableAction): GenericDialogEvent {
        val defaultCancelText = ContextProvider.getString(R.string.action_cancel)
        return buildConfirmation(confirmText, confirmAction, defaultCancelText)
    }

    /**
     * Build a confirmation dialog by the specified [confirmText], [confirmEvent] and [closeText].
     */
    fun buildConfirmation(confirmText: String, confirmEvent: Serializable, closeText: String): GenericDialogEvent {
        // The resolved key name is written back into the builder, so a reused builder keeps it as
        // the title. Confirmation skips the text check: only empty text gets the default question,
        // while whitespace-only text passes through unchanged.
        if (this.title == NONE) {
            this.title = getKeyName(this.keyId)
        }
        // Uses the closeText parameter, not the builder's closeText field.
        return GenericDialogEvent(
                Style.CONFIRMATION,
                this.title,
                if (this.text.isEmpty()) ContextProvider.getString(R.string.generic_confirm_question) else this.text,
                this.subText,
                false,
                closeText,
                closeEvent,
                confirmText,
                confirmEvent
        )
    }

    /**
     * Builds an error dialog displaying the accumulated error information set on the builder.
     * If the title or close text is unset, a default value is chosen automatically.
     *
     * @see Style.ERROR
     */
    fun buildError(): GenericDialogEvent {
        validateTextEntered()

        // Defaults are stored back into the builder, so later builds on the same instance reuse
        // them.
        this.title = if (this.title == NONE) getKeyName(this.keyId) else this.title
        this.closeText = if (this.closeText == NONE) ContextProvider.getString(R.string.action_close) else this.closeText
        return createGenericDialogEvent(
                Style.ERROR,
                this.title,
                this.text,
                this.subText,
                false,
                this.closeText,
                closeEvent
        )
    }

    /**
     * Builds an informative dialog displaying the accumulated information set on the builder.
     * If the title or close text is unset, a default value is chosen automatically.
     *
     * @see Style.INFO
     */
    fun buildInfo(): GenericDialogEvent {
        validateTextEntered()

        this.title = if (this.title == NONE) getKeyName(this.keyId) else this.title
        this.closeText = if (this.closeText == NONE) ContextProvider.getString(R.string.action_close) else this.closeText
        return createGenericDialogEvent(
                Style.INFO,
                this.title,
                this.text,
                this.subText,
                false,
                this.closeText,
                closeEvent
        )
    }

    /**
     * Builds an informative "progress" dialog displaying the accumulated information set on the builder.
     * If the title is unset, a default value is chosen automatically.
     *
     * @see Style.PROGRESS
     */
    fun buildProgress(): GenericDialogEvent {
        validateTextEntered()

        // Close text is not defaulted here. It stays empty unless set with withCloseText.
        this.title = if (this.title == NONE) getKeyName(this.keyId) else this.title
        return createGenericDialogEvent(
                Style.PROGRESS,
                this.title,
                this.text,
                this.subText,
                false,
                this.closeText,
                closeEvent
        )
    }

    /**
     * Builds a success dialog displaying the accumulated information set on the builder.
     * If the title or close text is unset, a default value is chosen automatically. The dialog is set to automatically close.
     *
     * @see Style.SUCCESS
     */
    fun buildSuccess(): GenericDialogEvent {
        // Success is the only style built with autoClose set to true.
        validateTextEntered()

        this.title = if (this.title == NONE) getKeyName(this.keyId) else this.title
        this.closeText = if (this.closeText == NONE) ContextProvider.getString(R.string.action_close) else this.closeText
        return createGenericDialogEvent(
                Style.SUCCESS,
                this.title,
                this.text,
                this.subText,
                true,
                this.closeText,
                closeEvent
        )
    }

    /**
     * Action to be performed when the dialog is closed.
     */
    fun withCloseAction(closeAction: SerializableAction): DialogEventBuilder {
        // The action itself is stored as the close event, so performCloseEvent runs it instead of
        // posting it.
        return withCloseEvent(closeAction as Serializable)
    }

    /**
     * Event object to be posted on the [EventBusProvider] when the dialog is closed.
     */
    fun withCloseEvent(closeEvent: Serializable): DialogEventBuilder {
        this.closeEvent = closeEvent
        return this
    }

    /**
     * Close (dismiss) button text shown in the dialog.
     */
    fun withCloseText(closeText: String): DialogEventBuilder {
        this.closeText = closeText
        return this
    }

    /**
     * Configure this builder for specific [AbstractKeyContainer] matching given [KeyContainerId].
     *
     * @see .withKeyId
     */
    fun withKeyContainerId(id: KeyContainerId): DialogEventBuilder {
        // USB PDs are identified by serial number and others by their MAC string. getKey later
        // checks MAC validity again to choose the repository.
        val keyId = if (id.isForUsbPd) id.serialNumber else id.macAddress.toString()
        return withKeyId(keyId)
    }

    /**
     * Configure this builder to display information related to a specific key that
     * matches a specified identifier. The identifier can be a valid Bluetooth MAC
     * address or another identifier (e.g. a PD serial number).
     *
     * @param keyId The MAC address or other identifier for the key.
     *
     * @see .withKeyContainerId
     */
    fun withKeyId(keyId: String): DialogEventBuilder {
        this.keyId = keyId
        return this
    }

    /**
     * The sub-text shown in the dialog.
     */
    fun withSubText(subText: String): DialogEventBuilder {
        this.subText = subText
        return this
    }

    /**
     * The main text shown in the dialog.
     */
    fun withText(text: String): DialogEventBuilder {
        this.text = text
        return this
    }

    /**
     * Title of the response.
     */
    fun withTitle(title: String): DialogEventBuilder {
        this.title = title
        return this
    }

    companion object {

        /**
         * Non-confirmation dialogs always get empty confirm text and no confirm event.
         */
        private fun createGenericDialogEvent(
                style: Style,
                title: String,
                text: String,
                subText: String?,
                autoClose: Boolean,
                closeText: String,
                closeEvent: Serializable?
        ): GenericDialogEvent {
            return GenericDialogEvent(
                    style,
                    title,
                    text,
                    subText,
                    autoClose,
                    closeText,
                    closeEvent,
                    "",
                    null)
        }
    }
}
