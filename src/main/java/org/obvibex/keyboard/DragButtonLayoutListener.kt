/*
 * Places the studio's drag button once the view first has a real size. The listener removes itself
 * on the first pass with a nonzero width and height, so it does its work only once. If any views
 * are selected, it puts the button 5 dp right of and below the drag start point, mirroring X
 * against the entity layout width when CountryHelper.ltr is false. It then saves the button's
 * position as tags.
 */
package org.obvibex.keyboard

import android.view.View
import android.view.ViewTreeObserver
import android.widget.RelativeLayout
import app.popup.AppUtils
import app.popup.CountryHelper
import app.popup.DensityUtil
import org.obvibex.keyboardfree.R

internal class DragButtonLayoutListener(private val view: View, private val studio: Studio) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // A zero measured size means layout has not happened yet, so it returns early and stays
        // registered to be called again on a later layout pass.
        if (view.measuredWidth <= 0 || view.measuredHeight <= 0) {
            return
        }

        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        val rl = view as RelativeLayout
        if (studio.getSelectedViews().size > 0) {
            if (CountryHelper.ltr) {
                studio.dragbutton.setX(studio.getDragStartX() + DensityUtil.dpToPx(5.0))
            } else {
                // Mirrored placement example: if dpToPx(5.0) gives 10, an entity layout width of
                // 1000 and a drag start X of 200 give X = 1000 − 200 − 10 = 790.
                studio.dragbutton.setX(studio.getEntityLayout().getWidth().toFloat() - studio.getDragStartX() - DensityUtil.dpToPx(5.0))
            }
            studio.dragbutton.setY(studio.getDragStartY() + DensityUtil.dpToPx(5.0))
            AppUtils.log("Moving Dragbutton to " + studio.getDragStartX().toFloat() + DensityUtil.dpToPx(5.0) + " and " + studio.getDragStartY().toFloat() + DensityUtil.dpToPx(5.0))
            var x = studio.dragbutton.getX()
            if (CountryHelper.rtl) {
                // For right-to-left, the saved X tag is measured from the right edge (width minus
                // X), matching how the drag start X is used in the mirrored branch.
                x = studio.getEntityLayout().getWidth().toFloat() - studio.dragbutton.getX()
            }
            studio.dragbutton.setTag(R.string.ViewX, x)
            studio.dragbutton.setTag(R.string.ViewY, studio.dragbutton.getY())
        }
    }
}
