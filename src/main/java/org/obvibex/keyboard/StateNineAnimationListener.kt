package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

/**
 * Restarts the set only while stage is still 9 and paused is false.
 */
internal class StateNineAnimationListener(private val set: AnimatorSet) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        if (RoomManager.stage == 9 && !RoomManager.paused) {
            set.start()
        }
    }
}
