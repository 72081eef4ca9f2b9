/*
 * Waits until the view has a nonzero measured size, removes itself so it fires only once, then
 * asks the studio to load its current source name and tag.
 */
package org.obvibex.keyboard

import android.view.View
import android.view.ViewTreeObserver
import app.popup.AppUtils

class LoadSelectedOnLayoutListener(private val view: View, private val studio: Studio) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (view.measuredWidth <= 0 || view.measuredHeight <= 0) {
            return
        }
        view.getViewTreeObserver().removeOnGlobalLayoutListener(this)
        AppUtils.log("Loading now selected " + studio.getSourceName() + " " + studio.getSourceTag())
        studio.loadFile(studio.getSourceName(), studio.getSourceTag())
    }
}
