/*
 * Restarts the same pulse set each time it ends while RoomManager.chartTask is playing, so the
 * pulse loops until playback stops.
 */
package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet

internal class RadioPulseListener(private val set: AnimatorSet) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        if (RoomManager.chartTask!!.isPlaying) {
            set.start()
        }
    }
}
