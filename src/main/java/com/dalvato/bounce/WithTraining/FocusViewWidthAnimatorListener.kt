/*
 * Hides the fragment's focus view when the animation ends; `fragment` is lateinit and must be
 * assigned before the animation finishes.
 */
package com.dalvato.bounce.WithTraining

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View

class FocusViewWidthAnimatorListener : AnimatorListenerAdapter() {
    lateinit var fragment : WithTrainingFragment

    override fun onAnimationEnd(animation: Animator) {
        fragment.mFocusView!!.visibility = View.INVISIBLE
    }
}
