/*
 * Each finished level-up animation lowers Achievements.levelUpCount, and the last one clears
 * levelUpLayout, which must then be non-null.
 */
package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

internal class CountDownClearRelativeListener : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)

        Achievements.levelUpCount-=1
        if (Achievements.levelUpCount == 0) {
            Achievements.levelUpLayout!!.removeAllViews()
        }
    }
}
