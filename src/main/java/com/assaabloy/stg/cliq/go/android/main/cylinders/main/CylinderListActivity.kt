/*
 * Shows the cylinder list screen: it hosts a list fragment and puts a filter spinner in the
 * toolbar in place of a plain title. onCreate must create and attach the fragment before
 * setupActionBar registers the spinner listener, because selections are forwarded to that same
 * fragment instance. Each selection passes the spinner position to the fragment's updateFilter on
 * a background coroutine.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.main

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.lifecycle.lifecycleScope
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CylinderListActivity : BaseActivity(), AdapterView.OnItemSelectedListener {

    companion object {
        const val TAG = "CylinderListActivity"
    }

    private val logger = Logger(this, TAG)
    /**
     * The instance made here is replaced in onCreate, so filter calls always reach the fragment
     * that setFragment attached.
     */
    private var cylinderListFragment = CylinderListFragment()

    private fun setupActionBar() {
        val titleSpinner = findViewById<Spinner>(R.id.spinner_toolbar_title)
        val spinnerAdapter = ArrayAdapter(
            this,
            R.layout.actionbar_spinner,
            R.id.textView_actionbarSpinner_title,
            resources.getStringArray(R.array.cylinders_filter_values)
        ).apply {
            setDropDownViewResource(R.layout.actionbar_spinner_dropdown)
        }
        titleSpinner.adapter = spinnerAdapter
        titleSpinner.visibility = View.VISIBLE
        // Android spinners report their initial selection once laid out, so onItemSelected also
        // runs for position 0 without user input.
        titleSpinner.onItemSelectedListener = this
        this.title = getString(R.string.generic_cylinders)

        this.enableBackButton()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        cylinderListFragment = CylinderListFragment()
        setFragment(cylinderListFragment, "CylinderListFragment")
        setupActionBar()
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
        /** not used **/
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        logger.debug(String.format(Locale.ROOT, "onItemSelected(position=[%d], itemId=[%d])", position, id))
        // The position is an index into cylinders_filter_values, so 1 means the second entry.
        // updateFilter runs on the IO dispatcher, not the main thread, and the coroutine is
        // cancelled with the activity's lifecycle.
        lifecycleScope.launch(Dispatchers.IO) {
            cylinderListFragment.updateFilter(position)
        }
    }
}
