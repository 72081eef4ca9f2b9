/*
 * When an animation ends and RoomManager is not paused, starts the AnimatorSet at this listener's
 * index in RoomManager.hintAnimators; a null entry there ends the chain.
 */
package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

internal class ChainedAnimationListener(private val index: Int) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        if (!RoomManager.paused) {
            val animators = RoomManager.hintAnimators
            val next: AnimatorSet? = animators.get(index)

            if (next != null) {
                next.start()
            }
        }
    }
}
