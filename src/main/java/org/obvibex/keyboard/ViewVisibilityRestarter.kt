package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.view.View

/**
 * Loops the set while the view is still visible and paused is false; a null view stops the loop.
 */
internal class ViewVisibilityRestarter(private val view: View?, private val set: AnimatorSet) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        if (view != null) {
            if (!RoomManager.paused && view.visibility == View.VISIBLE) {
                set.start()
            }
        }
    }
}
