/*
 * Shows a progress spinner, then switches the same layout to one of three results: a saved message
 * that fades in and out and dismisses itself, a cancelable failure, or a new-version prompt that
 * opens the store. Each show method rewrites the shared header, text, icon and result container
 * through requireView(), so it must be called only after the view exists. The animator set, the
 * stored callback and the finish-on-cancel flag are shared between the show methods and the
 * lifecycle overrides. onPause dismisses the dialog, stops any running animation without letting
 * it dismiss again, and runs the stored callback.
 */
package com.assaabloy.stg.cliq.go.android.main

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.backend.TestModeUtil
import com.assaabloy.stg.cliq.go.android.main.util.OnAnimationDoneAnimatorListener
import com.assaabloy.stg.cliq.go.android.main.util.getProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.visible

private const val GOOGLE_PLAY_URL = "market://details?id=com.assaabloy.stg.cliq.go.android"
private const val DIALOG_DURATION_MILLIS = 1000
private const val DIALOG_FADE_OUT_DELAY_MILLIS = 500

open class ProgressDialogFragment : DialogFragment(), View.OnClickListener
{
  // Invoked from onDismiss after every dismissal, whatever caused it.
  var onDismissListener : ( () -> Unit)? = null
  private lateinit var animatorSet: AnimatorSet
  // Set only by showSaved and run in onPause, not when the animation ends.
  private var callback: (() -> Unit)? = null
  // Read by onCancel; only showFailure with finishActivity true sets it, and both showSaved and
  // showVersionFailure reset it.
  private var finishActivityOnCancel = false

  // Fades the result in, then out after a delay, and dismisses the dialog when done.
  private fun animateResultView()
  {
    // Alpha goes to 0 before the container becomes visible, so it does not appear fully opaque
    // before the fade-in starts.
    requireView().findViewById<RelativeLayout>(R.id.relativeLayout_dialogProgress_resultContainer).alpha = 0f
    requireView().findViewById<RelativeLayout>(R.id.relativeLayout_dialogProgress_resultContainer).visible()
    animatorSet = AnimatorSet()

    val alphaAnimStart = ObjectAnimator.ofFloat(requireView().findViewById<RelativeLayout>(R.id.relativeLayout_dialogProgress_resultContainer), "alpha", 0f, 1f)
    // With a single value, this animator runs from the current alpha, which the fade-in leaves at
    // 1, down to 0.
    val alphaAnimEnd = ObjectAnimator.ofFloat(requireView().findViewById<RelativeLayout>(R.id.relativeLayout_dialogProgress_resultContainer), "alpha", 0f).apply {
      startDelay = DIALOG_FADE_OUT_DELAY_MILLIS.toLong()
    }

    animatorSet.playSequentially(alphaAnimStart, alphaAnimEnd)
    // An AnimatorSet duration applies to each child, so this is 1000 ms of fade-in, a 500 ms wait
    // and 1000 ms of fade-out, about 2.5 s before dismiss.
    animatorSet.duration = DIALOG_DURATION_MILLIS.toLong()

    animatorSet.addListener(object : OnAnimationDoneAnimatorListener()
                            {
                              override fun onAnimationDone(animation: Animator)
                              {
                                dismiss()
                              }
                            })
    animatorSet.start()
  }

  private fun setUpSavedDialog(message: CharSequence, callback: (() -> Unit)? = null)
  {
    requireView().findViewById<AppCompatTextView>(R.id.textView_dialogProgress_header).setTextColor(ContextCompat.getColor(requireView().findViewById<AppCompatTextView>(R.id.textView_dialogProgress_header).context, R.color.assa_abloy_green_dark))
    requireView().findViewById<AppCompatTextView>(R.id.textView_dialogProgress_header).setText(R.string.generic_saved)
    requireView().findViewById<TextView>(R.id.textView_dialogProgress_text).text = message
    requireView().findViewById<AppCompatImageView>(R.id.imageView_dialogProgress_icon).setImageResource(R.drawable.ic_check_circle)
    // Only stored here; onPause invokes it.
    this.callback = callback
  }

  override fun onCancel(dialog: DialogInterface)
  {
    val activity = requireActivity()
    super.onCancel(dialog)
    if (this.finishActivityOnCancel)
    {
      activity.finish()
    }
  }

  // Registered on the result container in onViewCreated, so tapping the result closes the dialog;
  // showVersionFailure replaces this listener.
  override fun onClick(v: View)
  {
    dismiss()
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
  {
    // The window title must be removed before content is attached, which happens after
    // onCreateView returns; requireDialog throws if the fragment has no dialog.
    val currentDialog = requireDialog()
    currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    currentDialog.window!!.decorView.setBackgroundResource(android.R.color.transparent)
    // Inflated without a parent, so the dialog window supplies the layout bounds.
    return View.inflate(context, R.layout.dialog_progress, null)
  }

  override fun onDismiss(dialog: DialogInterface)
  {
    super.onDismiss(dialog)
    onDismissListener?.invoke()
  }

  // The callback runs whenever the fragment pauses, even if the fade animation has not finished.
  override fun onPause()
  {
    this.dismiss()
    // Only showSaved outside test mode creates the set. Listeners are removed before end() so that
    // ending it does not call dismiss a second time.
    if (::animatorSet.isInitialized)
    {
      animatorSet.removeAllListeners()
      animatorSet.end()
    }
    this.callback?.invoke()
    super.onPause()
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?)
  {
    super.onViewCreated(view, savedInstanceState)
    requireView().findViewById<RelativeLayout>(R.id.relativeLayout_dialogProgress_resultContainer).setOnClickListener(this)
    // Back and outside taps are ignored while work is in progress; showFailure re-enables them.
    this.isCancelable = false
  }

  // JvmOverloads also gives Java callers a one-argument form that leaves the activity running.
  @JvmOverloads
  fun showFailure(message: String, finishActivity: Boolean = false)
  {
    finishActivityOnCancel = finishActivity
    requireView().findViewById<AppCompatTextView>(R.id.textView_dialogProgress_header).setTextColor(ContextCompat.getColor(requireView().findViewById<AppCompatTextView>(R.id.textView_dialogProgress_header).context, R.color.assa_abloy_red))
    requireView().findViewById<AppCompatTextView>(R.id.textView_dialogProgress_header).setText(R.string.generic_error_header)
    requireView().findViewById<TextView>(R.id.textView_dialogProgress_text).text = message
    requireView().findViewById<AppCompatImageView>(R.id.imageView_dialogProgress_icon).setImageResource(R.drawable.ic_close_red)
    requireView().findViewById<ProgressBar>(R.id.progressBar_dialogProgress).gone()
    requireView().findViewById<RelativeLayout>(R.id.relativeLayout_dialogProgress_resultContainer).visible()
    // Cancelling is now allowed, and onCancel finishes the activity when the flag is set.
    isCancelable = true
  }

  fun showSaved(message: String, callback: (() -> Unit)? = null)
  {
    finishActivityOnCancel = false
    setUpSavedDialog(message, callback)
    requireView().findViewById<ProgressBar>(R.id.progressBar_dialogProgress).gone()
    // In test mode no animation runs, so the dialog is not dismissed automatically and animatorSet
    // stays uninitialised.
    if (!TestModeUtil.isTestMode())
    {
      animateResultView()
    }
  }

  fun showFailureAndFinishActivity(message: String)
  {
    showFailure(message, true)
  }

  fun showSaved(message: String, callback: SuccessCallback)
  {
    // Wraps the Java interface in a lambda so that the stored callback has a single type.
    showSaved(message) { callback.success() }
  }

  fun showVersionFailure()
  {
    finishActivityOnCancel = false
    requireView().findViewById<AppCompatTextView>(R.id.textView_dialogProgress_header).setTextColor(ContextCompat.getColor(requireView().findViewById<AppCompatTextView>(R.id.textView_dialogProgress_header).context, android.R.color.black))
    requireView().findViewById<AppCompatTextView>(R.id.textView_dialogProgress_header).setText(R.string.generic_new_version_available)
    requireView().findViewById<TextView>(R.id.textView_dialogProgress_text).gone()
    requireView().findViewById<AppCompatImageView>(R.id.imageView_dialogProgress_icon).gone()
    requireView().findViewById<ProgressBar>(R.id.progressBar_dialogProgress).gone()
    requireView().findViewById<RelativeLayout>(R.id.relativeLayout_dialogProgress_resultContainer).visible()
    requireView().findViewById<ImageView>(R.id.imageView_dialogProgress_googlePlay).visible()
    // Replaces the dismiss listener from onViewCreated: a tap opens the store page through the
    // market URI, then closes the dialog.
    requireView().findViewById<RelativeLayout>(R.id.relativeLayout_dialogProgress_resultContainer).setOnClickListener {
      val playIntent = Intent(Intent.ACTION_VIEW)
      playIntent.data = Uri.parse(GOOGLE_PLAY_URL)
      startActivity(playIntent)
      dismiss()
    }
    // The prompt can be left only by tapping it, not by back or outside taps.
    isCancelable = false
  }

  /**
   * Java callers' form of the showSaved callback.
   */
  interface SuccessCallback
  {
    fun success()
  }

  /**
   * A SuccessCallback that does nothing.
   */
  class EmptySuccessCallback : SuccessCallback
  {
    override fun success()
    {
    }
  }

  companion object
  {
    const val TAG = "ProgressDialogFragment"

    @JvmStatic
    fun showWithDefaultTag(fragmentManager: FragmentManager) = fragmentManager.showProgressDialog()

    @JvmStatic
    fun findDialogWithDefaultTag(fragmentManager: FragmentManager) = fragmentManager.getProgressDialog()
  }
}
