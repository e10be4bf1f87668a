/*
 * A wizard step in which the user picks which parts of a source key to copy: authorization,
 * validity and schedule. onCreateView keeps the base class's frame view and builds the option
 * panel separately, and onViewCreated places that panel into the frame and restores the three
 * checkbox states from the wizard state. Tapping a row toggles its checkbox, and every checked
 * change asks the steps handler to refresh the Next button. When the user moves on, saveState
 * writes the three choices back under the same keys, and only then does the wizard advance.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.copy

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.assaabloy.stg.cliq.go.android.AndroidUtil
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepsHandler

class OptionsSelectionFragment : WizardStepFragment(TAG, R.layout.fragment_options_selection), View.OnClickListener {

    private val keyRepository: Repository<KeyDto> = KeyRepository

    private lateinit var validationCheckbox: CheckBox
    private lateinit var authorizationCheckbox: CheckBox
    private lateinit var scheduleCheckbox: CheckBox
    /**
     * Loaded in getContentView from the key UUID in the wizard state. Later reads use !!, so a
     * missing key throws a NullPointerException the first time it is used.
     */
    var sourceKeyDto: KeyDto? = null
        private set

    /**
     * Built in onCreateView and kept until onViewCreated, because the frame that holds it exists
     * only inside the view returned by the base class.
     */
    private lateinit var contentView: View

    private fun getColor(resId: Int): Int {
        return ContextCompat.getColor(requireContext(), resId)
    }

    /**
     * Inflates with attachToRoot false, so the panel stays detached until onViewCreated adds it.
     * For each option, a click on the row toggles the checkbox, and the checkbox's change listener
     * refreshes the Next button.
     */
    private fun getContentView(inflater: LayoutInflater, container: ViewGroup?): View {
        val rootView = inflater.inflate(R.layout.fragment_key_copy_option_select, container, false)

        val keyName = rootView.findViewById<TextView>(R.id.textView_fragmentKeyCopyOptionSelect_detailsName)
        val keyMarking = rootView.findViewById<TextView>(R.id.textView_fragmentKeyCopyOptionSelect_detailsMarking)
        val keyIcon = rootView.findViewById<ImageView>(R.id.imageView_fragmentKeyCopyOptionSelect_detailsIconTextview)

        val scheduleRoot = rootView.findViewById<LinearLayout>(R.id.linearLayout_fragmentKeyCopyOptionSelect_scheduleRoot)
        scheduleCheckbox = rootView.findViewById<View>(R.id.checkBox_fragmentKeyCopyOptionSelect_schedule) as CheckBox
        val validityRoot = rootView.findViewById<LinearLayout>(R.id.linearLayout_fragmentKeyCopyOptionSelect_validityRoot)
        validationCheckbox = rootView.findViewById<View>(R.id.checkBox_fragmentKeyCopyOptionSelect_validity) as CheckBox
        val validityIcon = rootView.findViewById<ImageView>(R.id.imageView_fragmentKeyCopyOptionSelect_validityIcon)
        val validityText = rootView.findViewById<TextView>(R.id.textView_fragmentKeyCopyOptionSelect_validity)
        val authorizationRoot = rootView.findViewById<LinearLayout>(R.id.linearLayout_fragmentKeyCopyOptionSelect_authorizationRoot)
        authorizationCheckbox = rootView.findViewById<View>(R.id.checkBox_fragmentKeyCopyOptionSelect_authorization) as CheckBox

        // The UUID is stored as a string under the wizard state key, and the key is fetched from
        // the repository with it.
        sourceKeyDto = keyRepository.nullSafeGet(wizardStateHandler!!.get("KeyCopyActivity.ARG_KEY_UUID") as String?)
        keyName.text = KeyUtil.getDisplayName(sourceKeyDto!!)
        keyMarking.text = sourceKeyDto!!.marking
        keyIcon.setImageResource(KeyUtil.getIconResId(sourceKeyDto!!))
        setImageColor(keyIcon, getColor(KeyUtil.getIconColorResId(sourceKeyDto!!)))

        authorizationRoot.setOnClickListener(KeyCopyOptionClickListener(authorizationCheckbox))
        authorizationCheckbox.setOnCheckedChangeListener(KeyCopyOptionCheckedListener(wizardStepsHandler!!))

        validityRoot.setOnClickListener(KeyCopyOptionClickListener(validationCheckbox))
        validationCheckbox.setOnCheckedChangeListener(KeyCopyOptionCheckedListener(wizardStepsHandler!!))

        scheduleRoot.setOnClickListener(KeyCopyOptionClickListener(scheduleCheckbox))
        scheduleCheckbox.setOnCheckedChangeListener(KeyCopyOptionCheckedListener(wizardStepsHandler!!))

        setupValidityItem(validityRoot, validityIcon, validityText)

        return rootView
    }

    override val stepTitleResourceId: Int get() {
        return R.string.copy_key_header
    }

    fun isAuthorizationSelected(): Boolean {
        return authorizationCheckbox.isChecked
    }

    fun isScheduleSelected(): Boolean {
        return scheduleCheckbox.isChecked
    }

    /**
     * With all three boxes unchecked this returns false, so at least one option must be chosen
     * before the wizard can advance.
     */
    override fun isStepReadyForNext(): Boolean {
        return isScheduleSelected() || isValidationSelected() || isAuthorizationSelected()
    }

    fun isValidationSelected(): Boolean {
        return validationCheckbox.isChecked
    }

    /**
     * Any of the three checkbox ids refreshes the Next button. Any other id is only logged as a
     * warning.
     */
    override fun onClick(view: View) {
        val stepsHandler = wizardStepsHandler!!
        when (view.id) {
            R.id.checkBox_fragmentKeyCopyOptionSelect_authorization,
            R.id.checkBox_fragmentKeyCopyOptionSelect_validity,
            R.id.checkBox_fragmentKeyCopyOptionSelect_schedule -> stepsHandler.refreshNextButton()
            else -> logger.warning("Clicked on unhandled view: " + view.id)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu below is not invoked for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clears all items already in the menu, so this step shows an empty options menu.
        menu.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // The fragment's own layoutInflater is used here, not the inflater parameter.
        contentView = getContentView(layoutInflater, container)
        return view
    }

    override fun onResume() {
        super.onResume()
        BehaviourTracker.trackScreen("Key Copy :: Options")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The base layout's button bar is hidden on this step.
        requireView().findViewById<View>(R.id.buttonBar_fragmentEdit).visibility = View.GONE

        val contentRoot = requireView().findViewById<FrameLayout>(R.id.frameLayout_fragmentOptionsSelection_content)
        contentRoot.addView(contentView)

        // Restores earlier choices. Authorization and schedule default to true, and validity
        // defaults to the inverse of the key's blocked flag. For example, a blocked key with
        // nothing saved starts with validity unchecked. Setting isChecked fires the change
        // listeners, which refreshes the Next button. These values replace the checked state set
        // in setupValidityItem.
        authorizationCheckbox.isChecked = wizardStateHandler!!.get("KeyCopyActivity.ARG_COPY_AUTHORIZATION", true) as Boolean
        validationCheckbox.isChecked = wizardStateHandler!!.get("KeyCopyActivity.ARG_COPY_VALIDITY", !sourceKeyDto!!.isBlocked) as Boolean
        scheduleCheckbox.isChecked = wizardStateHandler!!.get("KeyCopyActivity.ARG_COPY_SCHEDULE", true) as Boolean

        // The base method is called last, after the panel is attached and the checkboxes are
        // restored.
        super.onViewCreated(view, savedInstanceState)
    }

    override fun wantsToGoToNextStep() {
        // Saving comes first so that the next step reads the current choices.
        saveState()
        wizardStepsHandler!!.goToNextStep()
    }

    private fun saveState() {
        wizardStateHandler!!.set("KeyCopyActivity.ARG_COPY_AUTHORIZATION", isAuthorizationSelected())
        wizardStateHandler!!.set("KeyCopyActivity.ARG_COPY_VALIDITY", isValidationSelected())
        wizardStateHandler!!.set("KeyCopyActivity.ARG_COPY_SCHEDULE", isScheduleSelected())
    }

    private fun setImageColor(icon: ImageView, color: Int) {
        // The drawable is mutated before tinting, so other views sharing the same drawable
        // resource keep their colour. SRC_IN keeps the icon's shape and replaces its colour.
        val drawable = icon.drawable.mutate()
        drawable.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    }

    // The validity of a blocked key can't be copied, so that option is shown disabled
    private fun setupValidityItem(validityRoot: LinearLayout, validityImageView: ImageView, validityTextView: TextView) {
        validationCheckbox.isChecked = !sourceKeyDto!!.isBlocked
        if (sourceKeyDto!!.isBlocked) {
            validationCheckbox.isEnabled = false
            // With the listener cleared, tapping the row no longer toggles the disabled checkbox.
            validityRoot.setOnClickListener(null)
            validityRoot.setBackgroundColor(getColor(R.color.gray))
            validityTextView.setTextColor(getColor(R.color.btn_default_disabled_text))
            AndroidUtil.setDrawableColor(validityImageView, R.color.btn_default_disabled_text)
        }
    }

    /**
     * Used for all three checkboxes. It ignores the new value and only asks the handler to
     * re-evaluate the Next button.
     */
    private class KeyCopyOptionCheckedListener(private val wizardStepsHandler: WizardStepsHandler) : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(
            buttonView: CompoundButton,
            isChecked: Boolean
        ) {
            wizardStepsHandler.refreshNextButton()
        }
    }

    /**
     * Makes the whole row a tap target. Flipping isChecked also fires the checkbox's change
     * listener.
     */
    private class KeyCopyOptionClickListener(private val checkBox: CheckBox) : View.OnClickListener {
        override fun onClick(view: View) {
            checkBox.isChecked = !checkBox.isChecked
        }
    }

    companion object {
        /**
         * This 23-character tag is passed to the base constructor.
         */
        const val TAG = "OptionsSelectionFragmen"
    }
}
