/*
 * Stand-in for the kotlinx.android.synthetic properties of layout fragment_block_selected_key
 * (the Kotlin Android Extensions compiler plugin no longer exists).
 * BlockKeySelectBlockedKeyFragment.kt imports them; each property finds its view by R.id, typed
 * as in the layout.
 */
package kotlinx.android.synthetic.main.fragment_block_selected_key

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R

val Fragment.recyclerView_fragmentBlockSelectedKey: RecyclerView
    get() = requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentBlockSelectedKey)!!
