/*
 * Each finished gold animation lowers Achievements.goldCount, and the last one clears
 * goldUpLayout, which must then be non-null.
 */
package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class CountDownClearListener : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)

        Achievements.goldCount--
        if (Achievements.goldCount == 0) {
            Achievements.goldUpLayout!!.removeAllViews()
        }
    }
}
