/*
 * Stand-in for the kotlinx.android.synthetic properties of layout
 * listitem_task_list_assigned_child (the Kotlin Android Extensions compiler plugin no longer
 * exists). TaskRecyclerViewAdapter.kt imports them; each property finds its view by R.id, typed
 * as in the layout.
 */
package kotlinx.android.synthetic.main.listitem_task_list_assigned_child.view

import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.assaabloy.stg.cliq.go.android.R

val View.button_listItemTaskListAssignedChild: Button
    get() = findViewById<Button>(R.id.button_listItemTaskListAssignedChild)!!

val View.imageView_listItemTaskListAssignedChild_left_icon: AppCompatImageView
    get() = findViewById<AppCompatImageView>(R.id.imageView_listItemTaskListAssignedChild_left_icon)!!

val View.textView_listItemTaskListAssignedChild_description: TextView
    get() = findViewById<TextView>(R.id.textView_listItemTaskListAssignedChild_description)!!

val View.textView_listItemTaskListAssignedChild_subtitle: TextView
    get() = findViewById<TextView>(R.id.textView_listItemTaskListAssignedChild_subtitle)!!

val View.textView_listItemTaskListAssignedChild_title: TextView
    get() = findViewById<TextView>(R.id.textView_listItemTaskListAssignedChild_title)!!

val View.view_listItemTaskListAssignedChild_divider: View
    get() = findViewById<View>(R.id.view_listItemTaskListAssignedChild_divider)!!
