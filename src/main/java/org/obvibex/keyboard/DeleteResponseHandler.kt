/*
 * UI-thread handler for a song-delete response. The single value 1 refreshes the chart and slides
 * in a confirmation at the bottom. A two-element list shows its second element in a popup, and any
 * other response shows the generic delete error. context must be an Activity.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import app.popup.AppUtils
import app.popup.PopupDialog
import app.popup.SlideInPanel
import org.obvibex.keyboardfree.R

class DeleteResponseHandler(private val response: List<String>, private val chart: ChartPanel, private val context: Context) : Runnable {
    override fun run() {
        AppUtils.log("Response: $response")
        // The list's string form equals [1] only for the one-element list holding "1".
        if (response.toString() == "[1]") {
            chart.refresh(0, 0, null)
            SlideInPanel(context as Activity, Keyboard.instance.createDefaultTextView(chart.context,"Song deleted!"), 10, 4000, SlideInPanel.bottomPosition)
        } else if (response.size == 2) {
            val keyboard = Keyboard.instance
            PopupDialog(chart.context, chart.callbacks,
                response[1], keyboard.getResourceString(R.string.OK)).addIcon(
                chart.context,
                R.drawable.info, keyboard.dpToPx(20f), keyboard.dpToPx(23f)
            )
        } else {
            val keyboard = Keyboard.instance
            PopupDialog(chart.context, chart.callbacks,
                keyboard.getResourceString(R.string.ErrorSongDelete), keyboard.getResourceString(R.string.OK)).addIcon(
                chart.context,
                R.drawable.info, keyboard.dpToPx(20f), keyboard.dpToPx(23f)
            )
        }
    }
}
