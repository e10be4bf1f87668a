package com.assaabloy.stg.cliq.go.android.main.keys.validity

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.DatePicker
import android.widget.RadioButton
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.SimpleDate
import com.assaabloy.stg.cliq.go.android.domain.Validity
import com.assaabloy.stg.cliq.go.android.domain.ValidityTuple
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.util.DateTimeUtil
import com.assaabloy.stg.cliq.go.android.main.util.SystemTimeUtil

import app.platform.Clock

import java.util.Calendar
import java.util.Locale

open class ValidityPickerFragment : Fragment(), View.OnClickListener {

    private val logger = Logger(this, TAG)

    companion object {

        const val TAG = "ValidityPickerFragment"

        /**
         * Specifies the default number of years for the handout range:
         **/
        private const val DEFAULT_HANDOUT_YEARS = 2

        /**
         * The argument of this fragment, provided as a [String] object, containing the UUID of
         * a key. The validity of this key is used if no other value is provided.
         **/
        private const val ARG_KEY_UUID = "$TAG.ARG_KEY_UUID"

        /**
         * The argument of this fragment, provided as a [Validity] object, which is used if it
         * exists.
         */
        private const val ARG_VALIDITY = "$TAG.ARG_VALIDITY"

        /**
         * Converts the given [Calendar] object into a [SimpleDate].
         *
         * @param calendar The [Calendar] to convert.
         * @return A [SimpleDate] with the same date as the given [Calendar].
         */
        private fun getSimpleDate(calendar: Calendar): SimpleDate {
            return SimpleDate(
                calendar[Calendar.YEAR],
                Clock.toIso8601Month(calendar[Calendar.MONTH]),
                calendar[Calendar.DAY_OF_MONTH]
            )
        }
    }

    interface OnChangeListener {

        /**
         * This will be invoked when this fragment has executed a modification to the [Validity]
         * object defined in [getValidity].
         */
        fun onValidityChanged()
    }

    /**
     * @see setOnChangeListener
     */
    private var onChangeListener: OnChangeListener? = null

    private lateinit var dateFromButton: Button
    private lateinit var dateToButton: Button
    private lateinit var validAlwaysButton: RadioButton
    private lateinit var validNeverButton: RadioButton
    private lateinit var validBetweenButton: RadioButton
    private lateinit var pickerContainer: View
    private lateinit var errorInfo: TextView

    /**
     * @see getValidity
     * @see setValidity
     */
    open var validity: Validity? = null
        set(value) {
            // Reads the old value before it is replaced. A range the user had chosen is kept as
            // defaultRange, so switching to always or never and back to between shows the same
            // dates again.
            if (validity?.isRange() == true) {
                defaultRange = validity
            }

            field = value

            // A null value throws here. This setter also touches the picker views, so it may only
            // run after onCreateView has assigned them.
            if (validity!!.isRange()) {
                enablePickerArea()
            } else {
                disablePickerArea()
            }

            performValidation()
        }

    private fun disablePickerArea() {
        pickerContainer.isEnabled = false
        dateFromButton.isEnabled = false
        dateToButton.isEnabled = false
    }

    private fun enablePickerArea() {
        pickerContainer.isEnabled = true
        dateFromButton.isEnabled = true
        dateToButton.isEnabled = true
    }

    /**
     * @see setKeyUuid
     */
    open var keyUuid: String? = null

    /**
     * The range shown in the date pickers while [validity] is not a range.
     */
    private var defaultRange: Validity? = null

    /**
     * Retrieves the [Bundle] of this fragment's arguments and returns it. In case of this fragment
     * of having no arguments associated with it, an empty bundle will be created and associated
     * to this fragment.
     *
     * The purpose of this function eliminating the need to handle [Bundle] objects in other
     * contexts.
     *
     * @return The arguments for this fragment, as a [Bundle] of key-value pairs.
     */
    private fun getNullSafeArguments(): Bundle {
        // A new empty Bundle is attached to this fragment, so later puts are kept in its
        // arguments. Fragment.setArguments throws once the fragment's state is saved.
        return this.arguments ?: Bundle().also(this::setArguments)
    }

    /**
     * @see getValidity
     */
    private fun getRangeEnd(): SimpleDate {
        return if (validity!!.isRange()) {
            validity!!.rangeEnd
        } else {
            defaultRange!!.rangeEnd
        }
    }

    private fun getRangeStart(): SimpleDate {
        return if (validity!!.isRange()) {
            validity!!.rangeStart
        } else {
            defaultRange!!.rangeStart
        }
    }

    /**
     * Attempts to return the [Validity] object [ARG_VALIDITY] and, in case of being [null],
     * the currently assigned key's [KeyDto.validityDesired].
     *
     * @return The resolved validity, if any, by checking both the arguments and the assigned key.
     */
    private fun getValidityFromArguments(): Validity? {
        // An explicit validity in the arguments takes priority over the key's desired validity.
        // This throws if no arguments were ever set.
        return this.requireArguments().getSerializable(ARG_VALIDITY) as Validity? ?:
        KeyRepository.nullSafeGet(keyUuid).validityDesired
    }

    /**
     * Validates this fragment's state and writes the result of said validation into [errorInfo].
     */
    private fun performValidation() {
        // The listener is told of every change, even when the result is invalid.
        errorInfo.visibility = if (isValidityOk()) View.GONE else View.VISIBLE
        onChangeListener?.onValidityChanged()
    }

    private fun setRangeEnd(end: SimpleDate) {
        // getRangeStart is read before validity is replaced. If the old validity was always or
        // never, the start comes from defaultRange.
        validity = Validity.createRange(getRangeStart(), end)
        dateToButton.text = DateTimeUtil.getLocalizedDate(end)
        performValidation()
    }

    private fun setRangeStart(start: SimpleDate) {
        validity = Validity.createRange(start, getRangeEnd())
        dateFromButton.text = DateTimeUtil.getLocalizedDate(start)
        performValidation()
    }

    private fun showRangeEndDatePicker() {
        // DatePickerDialog months are zero based and SimpleDate months are one based. The 1 is
        // subtracted going in and added back in the callback, so March is passed as 2 and stored
        // as 3.
        DatePickerDialog(
            ContextThemeWrapper(requireContext(), R.style.AppCompatDialogStyle),
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(datePickerDialog: DatePicker?, year: Int, month: Int, day: Int) {
                    logger.verbose(String.format(Locale.ROOT, "onDateSet(datePickerDialog=[%s], year=[%d], month=[%d], day=[%d])", datePickerDialog, year, month, day))
                    setRangeEnd(SimpleDate(year, month + 1, day))
                }
            },
            getRangeEnd().year,
            getRangeEnd().month - 1,
            getRangeEnd().day
        ).show()
    }

    private fun showRangeStartDatePicker() {
        DatePickerDialog(
            ContextThemeWrapper(requireContext(), R.style.AppCompatDialogStyle),
            object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(datePickerDialog: DatePicker?, year: Int, month: Int, day: Int) {
                    logger.verbose(String.format(Locale.ROOT, "onDateSet(datePickerDialog=[%s], year=[%d], month=[%d], day=[%d])", datePickerDialog, year, month, day))
                    setRangeStart(SimpleDate(year, month + 1, day))
                }
            },
            getRangeStart().year,
            getRangeStart().month - 1,
            getRangeStart().day
        ).show()
    }

    /**
     * Verifies whether the validity of this [ValidityPickerFragment] has changed in contrast to
     * the given [oldValidity].
     *
     * @param oldValidity The previous validity
     * @return [true] - if said validity has changed, [false] otherwise.
     */
    open fun isValidityChanged(oldValidity: ValidityTuple?) =
        oldValidity!!.desired != validity

    /**
     * Property used to check if the validity of this [ValidityPickerFragment]'s state is okay
     * and fulfils all the requirements defined in [Validity.isValidRange].
     *
     * @return [true] - if validity is not null and fulfils all requirements, [false] otherwise
     */
    open fun isValidityOk() = validity?.let {
        // Always and never count as valid. Only a range is checked further, and a null validity is
        // never valid.
        !it.isRange() || it.isValidRange()
    } ?: false

    override fun onClick(view: View) {
        logger.debug(String.format("onClick(view=[%s])", view))

        validity = when (view.id) {
            // Returns without assigning validity. The new date is applied later from the dialog
            // callback, through setRangeStart or setRangeEnd.
            R.id.button_fragmentKeyValidity_from -> return showRangeStartDatePicker()
            R.id.button_fragmentKeyValidity_to -> return showRangeEndDatePicker()
            // Tapping the date area also selects the between radio button, so the radio button and
            // the range always change together.
            R.id.frameLayout_fragmentKeyValidity_picker -> {
                validBetweenButton.isChecked = true
                Validity.createRange(getRangeStart(), getRangeEnd())
            }
            R.id.radioButton_fragmentKeyValidity_activeBetween -> Validity.createRange(getRangeStart(), getRangeEnd())
            R.id.radioButton_fragmentKeyValidity_alwaysActive -> Validity.ALWAYS
            R.id.radioButton_fragmentKeyValidity_neverActive -> Validity.NEVER
            else -> throw UnsupportedOperationException(String.format(Locale.ROOT, "User clicked on unknown view with id %d", view.id))
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState))
        val view: View = inflater.inflate(R.layout.fragment_key_validity, container, false)

        view.findViewById<Button>(R.id.button_fragmentKeyValidity_from).apply {
            dateFromButton = this
            this.setOnClickListener(this@ValidityPickerFragment)
        }

        view.findViewById<Button>(R.id.button_fragmentKeyValidity_to).apply {
            dateToButton = this
            this.setOnClickListener(this@ValidityPickerFragment)
        }

        view.findViewById<RadioButton>(R.id.radioButton_fragmentKeyValidity_alwaysActive).apply {
            validAlwaysButton = this
            this.setOnClickListener(this@ValidityPickerFragment)
        }

        view.findViewById<RadioButton>(R.id.radioButton_fragmentKeyValidity_neverActive).apply {
            validNeverButton = this
            this.setOnClickListener(this@ValidityPickerFragment)
        }

        view.findViewById<RadioButton>(R.id.radioButton_fragmentKeyValidity_activeBetween).apply {
            validBetweenButton = this
            this.setOnClickListener(this@ValidityPickerFragment)
        }

        view.findViewById<View>(R.id.relativeLayout_fragmentKeyValidity_picker).apply {
            pickerContainer = this
        }
        view.findViewById<View>(R.id.frameLayout_fragmentKeyValidity_picker).let {
            it.setOnClickListener(this)
        }

        view.findViewById<TextView>(R.id.textView_fragmentKeyValidity_error).let {
            errorInfo = it
        }

        // The key comes only from the arguments, so changes made through setArgumentKeyUuid take
        // effect on the next onCreateView.
        keyUuid = requireArguments().getString(ARG_KEY_UUID)

        // Must run after every lateinit view above is assigned and after keyUuid is read, because
        // the validity setter and getValidityFromArguments use both.
        refresh()

        return view
    }

    override fun onResume() {
        super.onResume()
        BehaviourTracker.trackScreen("Key Hand Out :: Validity Setup")
    }

    /**
     * Reinitializes the state of this fragment by reloading the underlying [Validity] object.
     */
    fun refresh() {
        // Retrieve the given validity or the key's validity (if assigned):
        validity = getValidityFromArguments()

        // Now reflect the state of this object:
        when {
            // Always is tested before never, and anything else is treated as a range. A null
            // validity throws.
            validity!!.isAlwaysValid() -> validAlwaysButton
            validity!!.isNeverValid() -> validNeverButton
            else -> validBetweenButton
        }.isChecked = true

        // A non-range validity has no dates, so the pickers show a fallback from today to the same
        // day DEFAULT_HANDOUT_YEARS later. A start on February 29 ends on February 28, because
        // Calendar.add clamps the day.
        if (!validity!!.isRange()) {
            val _now = SystemTimeUtil.calendar

            // The start argument is evaluated before the let block moves _now forward two years.
            // Swapping the order would make both dates the end date.
            defaultRange = Validity.createRange(
                getSimpleDate(_now),
                _now.let {
                    it.add(Calendar.YEAR, DEFAULT_HANDOUT_YEARS)
                    getSimpleDate(it)
                }
            )
        }

        dateFromButton.text = DateTimeUtil.getLocalizedDate(getRangeStart())
        dateToButton.text = DateTimeUtil.getLocalizedDate(getRangeEnd())
    }

    /**
     * Stores the given [keyUuid] in the arguments [Bundle] via the key [ARG_KEY_UUID] and
     * removes [ARG_VALIDITY], so that the validity of this key is used.
     *
     * @param keyUuid The UUID of the key whose validity is shown.
     */
    fun setArgumentKeyUuid(keyUuid: String) {
        getNullSafeArguments().apply {
            putString(ARG_KEY_UUID, keyUuid)
            // Only one source is kept, so a key set here is not shadowed by an earlier validity
            // argument.
            remove(ARG_VALIDITY)
        }
    }

    /**
     * Defines the given [validity] as this fragment's validity by storing it into the
     * arguments [Bundle] via the key [ARG_VALIDITY].
     */
    fun setArgumentValidity(validity: Validity) {
        getNullSafeArguments().apply {
            putSerializable(ARG_VALIDITY, validity)
            // Removing the key keeps getValidityFromArguments from reading a stale key when this
            // validity is set.
            remove(ARG_KEY_UUID)
        }
    }

    /**
     * @see onChangeListener
     */
    fun setOnChangeListener(onChangeListener: OnChangeListener?) {
        this.onChangeListener = onChangeListener
    }
}
