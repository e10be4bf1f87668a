/*
 * Stand-in for the kotlinx.android.synthetic properties of layout fragment_key_list (the Kotlin
 * Android Extensions compiler plugin no longer exists). KeyListFragment.kt imports them; each
 * property finds its view by R.id, typed as in the layout.
 */
package kotlinx.android.synthetic.main.fragment_key_list

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.assaabloy.stg.cliq.go.android.R

val Fragment.recyclerView_fragmentKeyList: RecyclerView
    get() = requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentKeyList)!!

val Fragment.swipeRefresh_fragmentKeyList: SwipeRefreshLayout
    get() = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh_fragmentKeyList)!!
