/*
 * Stand-in for the kotlinx.android.synthetic properties of layout
 * fragment_access_log_request_verify_cylinder (the Kotlin Android Extensions compiler plugin no
 * longer exists). AccessLogRequestVerifyFragment.kt imports them; each property finds its view
 * by R.id, typed as in the layout.
 */
package kotlinx.android.synthetic.main.fragment_access_log_request_verify_cylinder

import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.fragment.app.Fragment
import com.assaabloy.stg.cliq.go.android.R

val Fragment.imageView_fragmentAccessLogRequestVerifyCylinder_updaterKeyIcon: AppCompatImageView
    get() = requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentAccessLogRequestVerifyCylinder_updaterKeyIcon)!!

val Fragment.textView_fragmentAccessLogRequestVerifyCylinder_keyToAssignMarking: TextView
    get() = requireView().findViewById<TextView>(R.id.textView_fragmentAccessLogRequestVerifyCylinder_keyToAssignMarking)!!

val Fragment.textView_fragmentAccessLogRequestVerifyCylinder_keyToAssignName: TextView
    get() = requireView().findViewById<TextView>(R.id.textView_fragmentAccessLogRequestVerifyCylinder_keyToAssignName)!!
