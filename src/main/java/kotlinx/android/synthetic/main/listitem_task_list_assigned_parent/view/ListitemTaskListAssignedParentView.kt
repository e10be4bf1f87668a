/*
 * Stand-in for the kotlinx.android.synthetic properties of layout
 * listitem_task_list_assigned_parent (the Kotlin Android Extensions compiler plugin no longer
 * exists). TaskRecyclerViewAdapter.kt imports them; each property finds its view by R.id, typed
 * as in the layout.
 */
package kotlinx.android.synthetic.main.listitem_task_list_assigned_parent.view

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.assaabloy.stg.cliq.go.android.R

val View.button_listItemTaskListAssignedParent: Button
    get() = findViewById<Button>(R.id.button_listItemTaskListAssignedParent)!!

val View.imageView_listItemTaskListAssignedParent_leftIcon: AppCompatImageView
    get() = findViewById<AppCompatImageView>(R.id.imageView_listItemTaskListAssignedParent_leftIcon)!!

val View.linearLayout_listItemTaskListAssignedParent_childrenContainer: LinearLayout
    get() = findViewById<LinearLayout>(R.id.linearLayout_listItemTaskListAssignedParent_childrenContainer)!!

val View.textView_listItemTaskListAssignedParent_subtitle: TextView
    get() = findViewById<TextView>(R.id.textView_listItemTaskListAssignedParent_subtitle)!!

val View.textView_listItemTaskListAssignedParent_title: TextView
    get() = findViewById<TextView>(R.id.textView_listItemTaskListAssignedParent_title)!!
