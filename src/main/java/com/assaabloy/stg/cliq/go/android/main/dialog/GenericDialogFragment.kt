/*
 * Shows a one-off dialog whose style, texts, button labels and button events all come from the
 * fragment's argument bundle. Views are inflated into lateinit fields first, and refreshViews then
 * reads the bundle, applies the style and stores the labels and events. BaseDialogFragment reads
 * those values back through the overridden label, icon and title properties. Button presses run
 * through handleEvent. The style field is set only in refreshViews, so the color and icon getters
 * fail if they are read before it runs.
 */
package com.assaabloy.stg.cliq.go.android.main.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.dialog.event.SerializableAction
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import com.assaabloy.stg.cliq.go.android.main.util.requireDrawable
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.visible

import org.apache.commons.lang3.StringUtils

import java.io.Serializable

open class GenericDialogFragment : BaseDialogFragment() {

    companion object {
        const val TAG = "GenericDialogFragment"

        const val ARG_CONFIRM_TEXT = "$TAG.ARG_CONFIRM_TEXT"
        const val ARG_CONFIRM_EVENT = "$TAG.ARG_CONFIRM_EVENT"

        const val ARG_CLOSE_TEXT = "$TAG.ARG_CLOSE_TEXT"
        const val ARG_CLOSE_EVENT = "$TAG.ARG_CLOSE_EVENT"

        const val ARG_TITLE = "$TAG.ARG_TITLE"
        const val ARG_TEXT = "$TAG.ARG_TEXT"

        const val ARG_SUB_TEXT = "$TAG.ARG_SUB_TEXT"

        const val ARG_STYLE = "$TAG.ARG_STYLE"

    }

    private val logger = Logger(this, TAG)

    private var confirmText: String? = null
    private var confirmEvent: Serializable? = null

    private var closeText: String? = null
    private var closeEvent: Serializable? = null

    private var style: Style? = null

    lateinit var rootView: View

    lateinit var text: TextView

    lateinit var subText: TextView

    lateinit var progressBar: ProgressBar

    lateinit var progressBarTitle: TextView

    /**
     * PROGRESS suppresses the close label. Every other style returns closeText, which is still
     * null when neither close text nor a close event was supplied.
     */
    override val closeLabel: String? get() {
        return when(style) {
            Style.PROGRESS -> null
            else -> closeText
        }
    }

    /**
     * Only CONFIRMATION exposes the confirm text, so a confirm label passed with any other style
     * is stored but never shown.
     */
    override val confirmLabel: String? get() {
        return when(style) {
            Style.CONFIRMATION -> confirmText
            else -> null
        }
    }

    /**
     * PROGRESS and CONFIRMATION have no icon, so this returns null for them. For other styles the
     * drawable is tinted with SRC_IN, which keeps its alpha shape but replaces its colors with the
     * style color. If style has not been set yet, the !! throws.
     */
    override val iconDrawable: Drawable? get() {
        if (style!!.iconResId == null) return null
        val color = getColor(style!!.colorResId)
        return requireDrawable(style!!.iconResId!!).apply {
            colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * The title is read from the bundle on every access and is null when ARG_TITLE is absent.
     */
    override val title get() = requireArguments().getString(ARG_TITLE)

    /**
     * This must run before refreshViews, because setStyle and the text setters use these lateinit
     * fields.
     */
    override fun inflateAndInitializeViews(): View {
        rootView = View.inflate(activity, R.layout.dialog_generic, null)
        text = rootView.findViewById(R.id.textView_dialogGeneric_title)
        subText = rootView.findViewById(R.id.textView_dialogGeneric_body)
        progressBar = rootView.findViewById(R.id.aaProgressBar_dialogGeneric)
        progressBarTitle = rootView.findViewById(R.id.textView_dialogGeneric_progressBarTitle)
        return rootView
    }

    override fun onClose() {
        handleEvent(closeEvent)
    }

    override fun onConfirm() {
        handleEvent(confirmEvent)
    }

    /**
     * For PROGRESS the window background is made transparent, so only rootView's translucent
     * background is visible. Because style is assigned only in refreshViews, a null style leaves
     * the default window background.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        val window = dialog.window
        if (style == Style.PROGRESS && window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return dialog
    }

    override fun refreshViews() {
        val arguments = requireArguments()
        // The style has to be applied first, because backgroundColor and textColor require it. The
        // cast throws if ARG_STYLE is missing.
        setStyle(arguments.getSerializable(ARG_STYLE) as Style)
        rootView.background = ColorDrawable(backgroundColor)

        val text = arguments.getString(ARG_TEXT)
        this.text.text = text
        val textColor = textColor
        this.text.setTextColor(textColor)
        // The title is mirrored into the progress title view, which setStyle shows only for
        // PROGRESS.
        progressBarTitle.text = title
        setSubText(arguments.getString(ARG_SUB_TEXT))
        subText.setTextColor(textColor)

        closeText = arguments.getString(ARG_CLOSE_TEXT)
        closeEvent = arguments.getSerializable(ARG_CLOSE_EVENT)

        // Ensure close button is displayed
        if (closeEvent != null && closeText == null) {
            closeText = getString(R.string.action_close)
        }

        // Unlike the close button, the confirm button has no default label, so it appears only
        // when ARG_CONFIRM_TEXT is set and the style is CONFIRMATION.
        confirmText = arguments.getString(ARG_CONFIRM_TEXT)
        confirmEvent = arguments.getSerializable(ARG_CONFIRM_EVENT)
    }

    private val backgroundColor: Int
        get() {
            val style = checkNotNull(style) { "Style must be set before invoking this method!" }
            return getColor(if (style == Style.PROGRESS) R.color.assa_abloy_blue_90_alpha_10 else android.R.color.white)
        }

    private val textColor: Int
        get() {
            val style = checkNotNull(style) { "Style must be set before invoking this method!" }
            return getColor(if (style == Style.PROGRESS) R.color.assa_abloy_accent_05 else R.color.assa_abloy_contrast_90)
        }

    /**
     * A SerializableAction runs itself, a null event is only logged, and any other value is posted
     * to the event bus for subscribers.
     */
    private fun handleEvent(event: Any?) {
        when(event) {
            is SerializableAction -> event.performAction()
            null -> logger.verbose("Event was null (may be expected). Ignoring...")
            else -> EventBusProvider.post(event)
        }
    }

    /**
     * For PROGRESS, text loses its top anchor and is pinned to the parent bottom, and subText is
     * pinned to the parent bottom as well.
     */
    private fun makeTextCenterAligned() {
        val textParams = text.layoutParams as ConstraintLayout.LayoutParams
        textParams.topToTop = ConstraintLayout.LayoutParams.UNSET
        textParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        text.layoutParams = textParams

        val subTextParams = subText.layoutParams as ConstraintLayout.LayoutParams
        subTextParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
        subText.layoutParams = subTextParams
    }

    /**
     * This is the exact reverse of makeTextCenterAligned. Both methods set every constraint they
     * touch, so repeated refreshViews calls can switch styles without leftover anchors.
     */
    private fun makeTextTopAligned() {
        val textParams = text.layoutParams as ConstraintLayout.LayoutParams
        textParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
        textParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        text.layoutParams = textParams

        val subTextParams = subText.layoutParams as ConstraintLayout.LayoutParams
        subTextParams.bottomToBottom = ConstraintLayout.LayoutParams.UNSET
        subText.layoutParams = subTextParams
    }

    private fun setStyle(style: Style) {
        this.style = style
        if (style == Style.PROGRESS) {
            progressBarTitle.visible()
            progressBar.visible()
            makeTextCenterAligned()
        } else {
            progressBarTitle.gone()
            progressBar.gone()
            makeTextTopAligned()
        }
    }

    /**
     * Null, empty or whitespace-only input hides the view. Its old text is left in place but is
     * not visible.
     */
    private fun setSubText(subText: String?) {
        if (StringUtils.isBlank(subText)) {
            this.subText.gone()
        } else {
            this.subText.text = subText
            this.subText.visible()
        }
    }

    /**
     * colorResId tints the icon in iconDrawable, and a null iconResId means the dialog shows no
     * icon.
     */
    enum class Style(val colorResId: Int, val iconResId: Int?) {
        PROGRESS(R.color.assa_abloy_contrast_05, null),
        CONFIRMATION(R.color.assa_abloy_contrast_05, null),

        INFO(R.color.assa_abloy_blue_60, R.drawable.ic_info),
        SUCCESS(R.color.assa_abloy_success_40, R.drawable.ic_check),
        ERROR(R.color.assa_abloy_error_40, R.drawable.ic_warning)
    }

}
