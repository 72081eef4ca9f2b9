package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.ViewManager
import android.widget.ImageView

/**
 * Detaches the image from its parent once its animation ends, so finished animations leave no
 * views behind.
 */
internal class ImageRemovingListener2(private val view: ImageView) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        super.onAnimationEnd(animation)
        (view.getParent() as ViewManager).removeView(view)
    }
}
