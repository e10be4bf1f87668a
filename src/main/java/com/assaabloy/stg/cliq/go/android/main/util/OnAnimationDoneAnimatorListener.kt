/*
 * Gives subclasses a single onAnimationDone callback, run when the animation ends or is cancelled.
 * Start and repeat events are ignored.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import android.animation.Animator

abstract class OnAnimationDoneAnimatorListener : Animator.AnimatorListener {
    protected abstract fun onAnimationDone(animation: Animator)

    override fun onAnimationStart(animation: Animator) {
        //nothing
    }

    override fun onAnimationEnd(animation: Animator) {
        onAnimationDone(animation)
    }

    override fun onAnimationCancel(animation: Animator) {
        onAnimationDone(animation)
    }

    override fun onAnimationRepeat(animation: Animator) {
        //nothing
    }
}
