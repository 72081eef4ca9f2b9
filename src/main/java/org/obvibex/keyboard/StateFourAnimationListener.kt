package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

/**
 * Restarts the set only while stage is still 4 and paused is false.
 */
internal class StateFourAnimationListener(private val set: AnimatorSet) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        if (RoomManager.stage == 4 && !RoomManager.paused) {
            set.start()
        }
    }
}
