package com.assaabloy.stg.cliq.go.android.main.keys.main

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemSelectedListener
import android.widget.ArrayAdapter
import android.widget.Spinner

import androidx.lifecycle.lifecycleScope

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * This activity view displays navigation UI for the key list.
 */
class KeyListActivity() : BaseActivity(), OnItemSelectedListener {
    /** Define a debugging logger. For more information, see {@link Logger}.  */
    private val logger: Logger = Logger(this, TAG)
    /**
     * Created once per activity, so onItemSelected always filters the same fragment that onCreate
     * attaches.
     */
    private val keyListFragment = KeyListFragment()

    /** {@inheritDoc}
     * Initializes and displays the UI components.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val format = String.format("onCreate(savedInstanceState=[%s])", savedInstanceState)
        logger.debug(format)
        // Attached before the spinner is wired, because the spinner reports its initial selection
        // and that calls updateFilter on this fragment.
        setFragment(keyListFragment, "KeyListFragment")
        setupActionBar()
    }

    /**
     * Sets up the action bar with a dropdown navigation list and a
     * back button. Called
     * from `onCreate(Bundle)`.
     */
    private fun setupActionBar() {

        // Prepares the filter spinner values.
        val spinnerAdapter = ArrayAdapter(this, R.layout.actionbar_spinner, R.id.textView_actionbarSpinner_title, resources.getStringArray(R.array.keys_filter_values))
        spinnerAdapter.setDropDownViewResource(R.layout.actionbar_spinner_dropdown)

        // Loads the spinner and its values.
        val spinner = findViewById<Spinner>(R.id.spinner_toolbarActivityBase)
        // The toolbar spinner is shown here, and its positions follow the order of
        // keys_filter_values.
        spinner.visibility = View.VISIBLE
        spinner.adapter = spinnerAdapter
        spinner.onItemSelectedListener = this
        title = getString(R.string.generic_keys)

        // Enables the back button.
        enableBackButton()
    }

    /** {@inheritDoc}  */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Locale.ROOT keeps the logged numbers in ASCII digits whatever the device locale is.
        val format = String.format(Locale.ROOT, "onItemSelected(position=[%d], itemId=[%d])", position, id)
        logger.debug(format)
        // The position is an index into keys_filter_values. lifecycleScope cancels the update if
        // the activity is destroyed.
        lifecycleScope.launch(Dispatchers.Main) { keyListFragment.updateFilter(position) }
    }

    /** {@inheritDoc}  */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        // Default implementation does nothing.
    }

    /**
     * Defines the class constants.
     */
    companion object {
        /** Defines the logging tag for this class.  */
        const val TAG = "KeyListActivity"
    }
}
