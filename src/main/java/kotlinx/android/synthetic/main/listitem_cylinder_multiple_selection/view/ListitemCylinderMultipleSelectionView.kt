/*
 * Stand-in for the kotlinx.android.synthetic properties of layout
 * listitem_cylinder_multiple_selection (the Kotlin Android Extensions compiler plugin no longer
 * exists). TaskRecyclerViewAdapter.kt imports them; each property finds its view by R.id, typed
 * as in the layout.
 */
package kotlinx.android.synthetic.main.listitem_cylinder_multiple_selection.view

import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.assaabloy.stg.cliq.go.android.R

/**
 * Each read calls findViewById again with no caching, and the !! turns an id missing from the
 * receiver's tree into a NullPointerException at the read.
 */
val View.checkBox_listItemCylinderMultipleSelection: CheckBox
    get() = findViewById<CheckBox>(R.id.checkBox_listItemCylinderMultipleSelection)!!

/**
 * findViewById also matches the receiver, so this works when called on the inflated root itself.
 */
val View.constraintLayout_listItemCylinderMultipleSelection_root: ConstraintLayout
    get() = findViewById<ConstraintLayout>(R.id.constraintLayout_listItemCylinderMultipleSelection_root)!!

/**
 * If the view under this id is not an AppCompatImageView, the read throws ClassCastException.
 */
val View.imageView_listItemCylinderMultipleSelection_leftIcon: AppCompatImageView
    get() = findViewById<AppCompatImageView>(R.id.imageView_listItemCylinderMultipleSelection_leftIcon)!!

val View.textView_listItemCylinderMultipleSelection_description: TextView
    get() = findViewById<TextView>(R.id.textView_listItemCylinderMultipleSelection_description)!!

val View.textView_listItemCylinderMultipleSelection_subtitle: TextView
    get() = findViewById<TextView>(R.id.textView_listItemCylinderMultipleSelection_subtitle)!!

val View.textView_listItemCylinderMultipleSelection_title: TextView
    get() = findViewById<TextView>(R.id.textView_listItemCylinderMultipleSelection_title)!!

/**
 * Typed as plain View, so only View members are reachable without a cast.
 */
val View.view_listItemCylinderMultipleSelection_divider: View
    get() = findViewById<View>(R.id.view_listItemCylinderMultipleSelection_divider)!!
