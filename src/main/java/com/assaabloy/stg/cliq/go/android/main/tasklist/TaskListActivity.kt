/*
 * Hosts TaskListFragment as the screen's only content, titled with the generic task list string
 * and showing a back button; all list behaviour lives in that fragment.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist

import android.os.Bundle
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.BaseActivity

class TaskListActivity : BaseActivity() {
    private val logger = Logger(this, TAG)

    companion object {
        const val TAG = "TaskListActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState))

        title = getString(R.string.generic_task_list)
        enableBackButton()
        // The fragment is added under its own TAG, which setFragment can use to find it again.
        setFragment(TaskListFragment(), TaskListFragment.TAG)
    }
}
