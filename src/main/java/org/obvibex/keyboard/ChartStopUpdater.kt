/*
 * Runs on the UI thread after playback ends: hides the chart's progress, unmutes the chart and
 * restores the default cover icon.
 */
package org.obvibex.keyboard

import org.obvibex.keyboardfree.R

class ChartStopUpdater(private val chart: ChartPanel, private val chartId: Long) : Runnable {
    override fun run() {
        chart.hideSongProgress(chartId)
        ChartPanel.setMuted(chart, false)
        val image = ChartPanel.getCoverImage(chart)
        image?.setImageResource(R.drawable.chartsicon)
    }
}
