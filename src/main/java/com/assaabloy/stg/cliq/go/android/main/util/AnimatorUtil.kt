/*
 * Builds and starts view animations: a height change applied through the layout params, an endless
 * rotation, slides in and out from above on translationY, a scale bounce-in and an alpha fade-out.
 * Methods that return an animator leave the caller able to cancel it or react to it, while the
 * others run to completion on their own.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.BounceInterpolator
import android.view.animation.LinearInterpolator

object AnimatorUtil {

  private const val NONE = 0f
  private const val FULL_ROTATION_DEGREES = 360f
  /**
   * Milliseconds for one full turn.
   */
  private const val ROTATION_DURATION = 1_500

  @JvmStatic
  fun animateHeight(viewToChangeHeight: View, height: Int, durationMillis: Int) {
    // The animation starts from the current measured height, so a view that has not been measured
    // starts at 0.
    val animator = ValueAnimator.ofInt(viewToChangeHeight.measuredHeight, height)
    animator.addUpdateListener { extendedValueAnimator ->
      val value = extendedValueAnimator.animatedValue as Int
      viewToChangeHeight.layoutParams.apply {
        this.height = value
        // Assigning the layout params back makes the view request a new layout, so each frame's
        // height is applied.
        viewToChangeHeight.layoutParams = this
      }
    }
    animator.duration = durationMillis.toLong()
    animator.start()
  }

  @JvmStatic
  fun getRotationAnimator(view: View): ObjectAnimator {
    // With one value given, the start is read from the view's current rotation, so a view at 0
    // turns to 360 degrees every 1500 ms.
    return ObjectAnimator.ofFloat(view, "rotation", FULL_ROTATION_DEGREES).apply {
      duration = ROTATION_DURATION.toLong()
    }.apply {
      repeatMode = ObjectAnimator.RESTART
      // It repeats until cancelled. The linear interpolator keeps the speed constant, so there is
      // no visible pause at each restart.
      repeatCount = ObjectAnimator.INFINITE
      interpolator = LinearInterpolator()
    }
  }

  @JvmStatic
  fun startAndGetSlideInFromAboveAnimator(view: View, durationMillis: Long): ObjectAnimator {
    // The view is made visible before it is measured, so it is drawn during the slide.
    view.visibility = View.VISIBLE
    // Measuring with unspecified specs gives the view's natural height. Example: a height of 120
    // px makes the slide run from translationY -120 to 0.
    view.measure(0, 0)
    val animator = ObjectAnimator.ofFloat(view, "translationY", -view.measuredHeight.toFloat(), 0f)
    animator.duration = durationMillis
    animator.interpolator = BounceInterpolator()
    animator.start()
    return animator
  }

  @JvmStatic
  fun startAndGetSlideOutFromAboveAnimator(view: View, durationMillis: Long, listener : Animator.AnimatorListener): ObjectAnimator {
    view.measure(0, 0)
    val animator = ObjectAnimator.ofFloat(view, "translationY", 0f, -view.measuredHeight.toFloat())
    animator.duration = durationMillis
    animator.interpolator = AccelerateInterpolator()
    // The view's visibility is not changed here, so any hiding after the slide is left to the
    // listener.
    animator.addListener(listener)
    animator.start()
    return animator
  }

  @JvmStatic
  fun bounceIn(view: View, durationMillis: Long) {
    // Grows the view from nothing to its full size, bouncing at the end.
    view.visibility = View.VISIBLE
    // Alpha is reset to 1 because fadeOut leaves it at 0.
    view.alpha = 1f
    view.scaleX = NONE
    view.scaleY = NONE
    view.animate().scaleX(1f).scaleY(1f).setDuration(durationMillis).setInterpolator(BounceInterpolator()).start()
  }

  @JvmStatic
  fun fadeOut(view: View, durationMillis: Long) {
    // The view is made invisible once it has faded, so it keeps its place in the layout.
    view.animate().alpha(NONE).setDuration(durationMillis).withEndAction { view.visibility = View.INVISIBLE }.start()
  }
}
