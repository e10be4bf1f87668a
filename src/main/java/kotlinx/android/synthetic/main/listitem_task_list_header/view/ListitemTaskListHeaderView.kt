/*
 * Stand-in for the kotlinx.android.synthetic properties of layout listitem_task_list_header (the
 * Kotlin Android Extensions compiler plugin no longer exists). TaskRecyclerViewAdapter.kt
 * imports them; each property finds its view by R.id, typed as in the layout.
 */
package kotlinx.android.synthetic.main.listitem_task_list_header.view

import android.view.View
import android.widget.TextView
import com.assaabloy.stg.cliq.go.android.R

val View.textView_listItemTaskListHeader: TextView
    get() = findViewById<TextView>(R.id.textView_listItemTaskListHeader)!!
