/*
 * Lets the user edit the validity of one key. onCreate loads the key by the UUID in the arguments,
 * keeps its current validity, and hosts a child ValidityPickerFragment, reusing one that was
 * restored. Each picker change calls onValidityChanged, which enables Save only for a valid,
 * changed validity. Save shows a progress dialog and starts a service with an edit intent. The
 * result comes back as event bus events, which are received only between onResume and onPause:
 * success finishes the activity with RESULT_OK, failure shows a failure dialog.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.validity

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.ValidityTuple
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsActivity
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyValidityFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyValiditySucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeyIntentServiceIntentFactory
import com.assaabloy.stg.cliq.go.android.main.util.getProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Dialog for allowing user to edit validity of one key.
 */

class KeyValidityFragment : Fragment(), View.OnClickListener, ValidityPickerFragment.OnChangeListener {

    private val logger: Logger = Logger(this, TAG)

    private val keyRepository: Repository<KeyDto> = KeyRepository

    private lateinit var validityPickerFragment: ValidityPickerFragment

    private lateinit var saveButton: View

    /**
     * The key's validity as loaded in onCreate, used as the baseline for isValidityChanged.
     * Nothing here updates it after a successful save.
     */
    private lateinit var oldValidity: ValidityTuple

    companion object {
        const val TAG = "KeyValidityFragment"

        /** Factory method for instantiation.  */
        fun newInstanceWithKey(keyUuid: String?): KeyValidityFragment =
            KeyValidityFragment().apply {
                arguments = Bundle().apply {
                    putString(KeyDetailsActivity.ARG_UUID, keyUuid)
                }
            }
    }

    /**
     * Replaces the picker reference directly, without the lookup or creation done in onCreate.
     */
    object CallFromTestsOnly {
        @JvmStatic
        fun setValidityPickerFragment(fragment: KeyValidityFragment, validityPickerFragment: ValidityPickerFragment) {
            fragment.validityPickerFragment = validityPickerFragment
        }
    }

    override fun onClick(view: View) {
        logger.debug(String.format("onClick(view=[%s])", view))
        when (val id = view.id) {
            R.id.button_fragmentOptionsSelection_save -> save()
            R.id.button_fragmentOptionsSelection_cancel -> requireActivity().onBackPressed()
            else -> {
                // Only the Save and Cancel buttons wired in onCreateView use this listener, so any
                // other id means a wiring mismatch.
                throw UnsupportedOperationException("User clicked on unknown view with id " + id)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState))

        setHasOptionsMenu(true)

        // The factory accepts a null UUID, but a missing or null argument throws here.
        val keyUuid = requireArguments().getString(KeyDetailsActivity.ARG_UUID)!!

        val key = keyRepository.nullSafeGet(keyUuid)
        oldValidity = key.validity
        // After recreation the child fragment manager has already restored the picker. Reusing it
        // keeps a second picker from being added to the same container.
        val restoredPicker = childFragmentManager.findFragmentById(R.id.fragment_container) as? ValidityPickerFragment
        validityPickerFragment = restoredPicker ?: ValidityPickerFragment().apply {
            setArgumentKeyUuid(keyUuid)
        }

        if (restoredPicker == null) {
            val transaction = childFragmentManager.beginTransaction()
            transaction.add(R.id.fragment_container, validityPickerFragment)
            transaction.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        logger.debug(String.format("onCreateOptionsMenu(menu=[%s], inflater=[%s])", menu, inflater))

        // Clears any items other menu callbacks have added, so this screen shows no options menu
        // entries.
        menu.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], " +
                "savedInstanceState=[%s])", inflater, container, savedInstanceState))

        val view = inflater.inflate(R.layout.fragment_options_selection, container, false)

        // Kept in a field so onValidityChanged can enable or disable it.
        saveButton = view.findViewById<View>(R.id.button_fragmentOptionsSelection_save)
        saveButton.setOnClickListener(this)
        view.findViewById<Button>(R.id.button_fragmentOptionsSelection_cancel).setOnClickListener(this)

        return view
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyValidityFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        showFailureDialog(event.errorCode, true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyValiditySucceeded?) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // Assumes save() already showed the progress dialog, because !! throws if none exists. The
        // activity is finished only inside the callback, after the saved message.
        getProgressDialog()!!.showSaved(resources.getString(R.string.generic_saving_succeeded)) {
            requireActivity().setResult(Activity.RESULT_OK)
            requireActivity().finish()
        }
        // Runs right away, before the saved-message callback finishes the activity.
        validityPickerFragment.refresh()
    }

    override fun onPause() {
        logger.debug("onPause()")
        // While paused the fragment is unregistered, so a service result posted then is not
        // handled by this fragment.
        EventBusProvider.unregister(this)
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        // Uses the conditional register so repeated resumes do not register the fragment twice.
        EventBusProvider.registerIfNotRegistered(this)
        BehaviourTracker.trackScreen("Key Details :: Validity Edit")
    }

    override fun onValidityChanged() {
        logger.debug("onValidityChanged()")
        // Both checks must pass. A valid validity that still equals oldValidity leaves Save
        // disabled, and so does a changed but invalid one.
        val valid = validityPickerFragment.isValidityOk() && validityPickerFragment.isValidityChanged(oldValidity)
        saveButton.isEnabled = valid
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.debug(String.format("onViewCreated(view=[%s], savedInstanceState=[%s])", view, savedInstanceState))
        // The listener is set only after onCreateView has assigned saveButton, which
        // onValidityChanged needs.
        validityPickerFragment.setOnChangeListener(this)
    }

    fun save() {
        // Only validity is re-checked here, not change. An invalid picker state makes the click do
        // nothing.
        if (validityPickerFragment.isValidityOk()) {
            showProgressDialog()
            requireContext().startService(KeyIntentServiceIntentFactory
                    .createActionEditKeyValidityIntent(validityPickerFragment.keyUuid, validityPickerFragment.validity))
        }
    }
}
