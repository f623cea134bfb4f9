/*
 * Provides a custom easing curve and a press effect for views. The curve is the sum of two
 * decaying exponentials, scaled so it starts at 0 and rises toward 1. press shrinks a touched view
 * quickly and lets it spring back using that curve.
 */
package com.melneno.network

import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View
import android.view.animation.DecelerateInterpolator
import kotlin.math.exp
import kotlin.math.sqrt

object ExpoMotion : TimeInterpolator {
    override fun getInterpolation(input: Float): Float {
        if (input <= 0f) return 0f
        if (input >= 1f) return 1f
        // Both rates are negative, about -13.6 and -23.9, so the curve rises without overshoot.
        val root = sqrt(68.0)
        val fast = (-30.0 + root) / 1.6
        val slow = (-30.0 - root) / 1.6
        // Input is mapped to seconds over DURATION. At input 1 this is 0.42 s, where the formula
        // gives about 0.992, and the clamp above returns exactly 1.
        val time = input * DURATION / 1000.0
        return (1.0 - ((fast * exp(slow * time) - slow * exp(fast * time)) / (fast - slow))).toFloat()
    }

    const val DURATION = 420L

    @SuppressLint("ClickableViewAccessibility")
    fun press(view: View) {
        view.setOnTouchListener { target, event ->
            if (target.isEnabled && ValueAnimator.areAnimatorsEnabled()) when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> target.animate().scaleX(0.98f).scaleY(0.98f)
                    .setDuration(90).setInterpolator(DecelerateInterpolator()).start()
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> target.animate()
                    .scaleX(1f).scaleY(1f).setDuration(DURATION).setInterpolator(this).start()
            }
            // Returning false leaves the event unconsumed, so clicks and other handling still run.
            false
        }
    }
}
