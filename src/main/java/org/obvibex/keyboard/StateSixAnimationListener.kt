package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

/**
 * Restarts the set only while stage is still 6 and paused is false.
 */
internal class StateSixAnimationListener(private val set: AnimatorSet) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        if (RoomManager.stage == 6 && !RoomManager.paused) {
            set.start()
        }
    }
}
