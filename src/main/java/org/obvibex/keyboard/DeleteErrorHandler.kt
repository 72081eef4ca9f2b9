/*
 * UI-thread runnable for a failed song delete: shows a popup with the delete error text, an OK
 * button and an info icon sized 20 by 23 dp, then logs the exception's message.
 */
package org.obvibex.keyboard

import app.popup.AppUtils
import app.popup.PopupDialog
import org.obvibex.keyboardfree.R

class DeleteErrorHandler(private val chart: ChartPanel, private val exception: Exception) : Runnable {
    override fun run() {
        val keyboard = Keyboard.instance
        PopupDialog(chart.context, chart.callbacks,
            keyboard.getResourceString(R.string.ErrorSongDelete), keyboard.getResourceString(R.string.OK)).addIcon(
            chart.context,
            R.drawable.info, keyboard.dpToPx(20f), keyboard.dpToPx(23f)
        )
        AppUtils.log(exception.message)
    }
}
