/*
 * Stand-in for the kotlinx.android.synthetic properties of layout view_expandable_search (the
 * Kotlin Android Extensions compiler plugin no longer exists). ExpandableSearchView.kt imports
 * them; each property finds its view by R.id, typed as in the layout.
 */
package kotlinx.android.synthetic.main.view_expandable_search.view

import android.view.View
import android.widget.EditText
import com.assaabloy.stg.cliq.go.android.R

val View.editText_expandableSearchView: EditText
    get() = findViewById<EditText>(R.id.editText_expandableSearchView)!!
