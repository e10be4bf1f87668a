/*
 * Stand-in for the kotlinx.android.synthetic properties of layout
 * fragment_access_log_request_summary (the Kotlin Android Extensions compiler plugin no longer
 * exists). AccessLogRequestSummaryFragment.kt imports them; each property finds its view by
 * R.id, typed as in the layout.
 */
package kotlinx.android.synthetic.main.fragment_access_log_request_summary

import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.assaabloy.stg.cliq.go.android.R

/**
 * requireView throws IllegalStateException when the fragment has no view, so these properties work
 * only between onCreateView and onDestroyView.
 */
val Fragment.imageView_fragmentAccessLogRequestSummary_cylinderIcon: AppCompatImageView
    get() = requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentAccessLogRequestSummary_cylinderIcon)!!

/**
 * Nothing is cached: every read searches the view tree again, so store the result in a local when
 * you use it repeatedly.
 */
val Fragment.imageView_fragmentAccessLogRequestSummary_keyIcon: AppCompatImageView
    get() = requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentAccessLogRequestSummary_keyIcon)!!

/**
 * The !! throws NullPointerException when the inflated layout has no view with this id.
 */
val Fragment.relativeLayoutfragment_fragmentAccessLogRequestSummary_updaterKeyContainer: RelativeLayout
    get() = requireView().findViewById<RelativeLayout>(R.id.relativeLayoutfragment_fragmentAccessLogRequestSummary_updaterKeyContainer)!!

/**
 * findViewById casts to the requested type, so a view of another type in the layout fails with
 * ClassCastException at the call site.
 */
val Fragment.textView_fragmentAccessLogRequestSummary_cylinderMarking: TextView
    get() = requireView().findViewById<TextView>(R.id.textView_fragmentAccessLogRequestSummary_cylinderMarking)!!

val Fragment.textView_fragmentAccessLogRequestSummary_cylinderName: TextView
    get() = requireView().findViewById<TextView>(R.id.textView_fragmentAccessLogRequestSummary_cylinderName)!!

val Fragment.textView_fragmentAccessLogRequestSummary_infoHeaderAssigned: TextView
    get() = requireView().findViewById<TextView>(R.id.textView_fragmentAccessLogRequestSummary_infoHeaderAssigned)!!

val Fragment.textView_fragmentAccessLogRequestSummary_updaterKeyMarking: TextView
    get() = requireView().findViewById<TextView>(R.id.textView_fragmentAccessLogRequestSummary_updaterKeyMarking)!!

/**
 * The property name matches the R.id name exactly, so renaming the id in the layout means renaming
 * it here as well.
 */
val Fragment.textView_fragmentAccessLogRequestSummaryfragment_keyToAssignName: TextView
    get() = requireView().findViewById<TextView>(R.id.textView_fragmentAccessLogRequestSummaryfragment_keyToAssignName)!!
