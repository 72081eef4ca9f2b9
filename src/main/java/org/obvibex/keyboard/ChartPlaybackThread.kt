/*
 * Background thread that downloads a chart and loads it into the spare one of ChartPanel's two
 * shared player slots. It starts the chart there, then polls that player every 300 ms to drive the
 * chart's progress bar on the UI thread. Failures go to the optional callbacks or a popup, and a
 * ChartStopUpdater is posted once polling ends. context must be an Activity, because UI work is
 * posted through runOnUiThread.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import app.popup.AppUtils
import app.popup.PopupDialog
import java.io.IOException
import java.net.MalformedURLException
import org.obvibex.keyboardfree.R

class ChartPlaybackThread(private val context: Context, private val chartId: Long, private val onPrepared: Runnable, private val chart: ChartPanel,
    private val chartEntry: ChartPanel.ChartArgs, private val widget: KeyboardWidget?, private val autoStart: Boolean, private val onLoadFailed: Runnable?,
    private val onPlayFailed: Runnable?, private val onNetworkFailed: Runnable?) : Thread() {
    // Set once the chart is loaded and playing; only then is its playback polled.
    private var loaded = false

    /**
     * A download failure returns before the slot switch, so the playing slot is untouched; on
     * success the slot flips, temp.sav is loaded, the previous slot is stopped and the new one is
     * started.
     */
    private fun loadChart() {
        try {
            AppUtils.downloadWithCache(context, "temp.sav", "https://keyboard-charts.example/keyboard/charts/$chartId.sav", "chart-$chartId", 24 * 60)
        } catch (e: MalformedURLException) {
            // MalformedURLException is a subclass of IOException, so this clause must come before
            // the IOException one to be reached.
            AppUtils.log("Malformed URL" + e.message)
            onNetworkFailed?.run()
            return
        } catch (e: IOException) {
            // An IOException whose message starts with the chart host counts as a missing song;
            // others, those without a message too, as network errors.
            if (e.message.toString().startsWith("https://keyboard-charts.example/")) {
                AppUtils.log("File missing")
                (context as Activity).runOnUiThread(Runnable { showMissingSongError(context, chart, chartId) })
            } else {
                onNetworkFailed?.run()
                AppUtils.log("IO Exception : " + e.message)
            }
            return
        }
        try {
            // The current slot becomes the other one, 1 - index, so the index is assumed to be 0
            // or 1.
            ChartPanel.currentSlot = 1 - ChartPanel.currentSlot
            // Example: with currentSlot 0 the chart loads into slot 1 and slot 0 is stopped;
            // currentSlot stays switched even when loadFromPath returns false or throws.
            if (ChartPanel.chartSlots[ChartPanel.currentSlot]!!.loadFromPath(context, "temp.sav")) {
                val otherSlot = 1 - ChartPanel.currentSlot
                ChartPanel.chartSlots[otherSlot]!!.stopRecording()
                // loaded is set only after play returns without throwing, and onPrepared is handed
                // to that play call.
                ChartPanel.chartSlots[ChartPanel.currentSlot]!!.play(onPrepared, null, false, chart)
                loaded = true
                // While the charts are muted, the new chart plays at 10% volume.
                if (chart.muted) {
                    ChartPanel.chartSlots[ChartPanel.currentSlot]!!.volume = 0.1f
                    AppUtils.log("Chart: turned down volume")
                } else {
                    ChartPanel.chartSlots[ChartPanel.currentSlot]!!.volume = 1.0f
                }
                AppUtils.log("Chart: Starting to Playback on nr " + ChartPanel.currentSlot)
                ChartPanel.chartSlots[ChartPanel.currentSlot]!!.chartId = chartId
                ChartPanel.chartSlots[ChartPanel.currentSlot]!!.ownerChartId = chartEntry.authorChatId
                widget?.startRecorder(ChartPanel.chartSlots[ChartPanel.currentSlot]!!)
                // The chart entry is opened only when autoStart is set and the charts are not
                // muted.
                if (!chart.muted && autoStart) {
                    (context as Activity).runOnUiThread(Runnable { startChartEntry(chart, context, chartEntry) })
                }
            } else {
                AppUtils.log("Recoder: Loading failed. Do nothing.")
            }
        } catch (e: IllegalArgumentException) {
            // IllegalArgumentException goes to onLoadFailed and every other exception to
            // onPlayFailed, so this clause must come first.
            AppUtils.log(e.toString())
            onLoadFailed?.run()
        } catch (e: Exception) {
            onPlayFailed?.run()
        }
    }

    override fun run() {
        this.loadChart()
        // A chart that failed to download, load or play is not polled: the slot may still hold an
        // older chart.
        val activeSlot = ChartPanel.currentSlot
        // The slot and its length are read once, after loadChart, so the loop keeps watching the
        // player this thread loaded even if currentSlot flips later.
        val length = ChartPanel.chartSlots[activeSlot]!!.length
        val start = AppUtils.elapsedRealtime()
        if (loaded && !chart.muted) {
            (context as Activity).runOnUiThread(Runnable {
                val activeSlot = ChartPanel.currentSlot
                val activePlayer = ChartPanel.chartSlots[activeSlot]!!
                chart.showSongProgress(activePlayer.chartId)
            })
        }
        // muted is cleared only after it has set the volume and decided whether to show progress,
        // so it affects only this one start.
        chart.muted = false
        while (loaded) {
            val player = ChartPanel.chartSlots[activeSlot]!!
            // The loop ends once the player's playing flag is false; each pass posts one UI update
            // and sleeps 300 ms.
            if (!player.playing.get()) break
            (context as Activity).runOnUiThread(Runnable {
                chart.loadingPanel?.dismiss(context as Activity)
                val progressBar = ChartPanel.getProgressBar(chart)
                if (progressBar != null) {
                    chart.showSongProgress(chartId)
                    val now = AppUtils.elapsedRealtime() - start
                    // Example: with length 60000 and 15000 elapsed, 15000 / 60000 * 1000 = 250.
                    progressBar.progress = ((now.toFloat() / length) * 1000.0).toInt()
                }
            })
            try {
                // A sleep exception is only logged, and polling goes on until playing turns false.
                sleep(300L)
            } catch (e: Exception) {
                AppUtils.log("Exception clicking on song: $e")
            }
        }
        (context as Activity).runOnUiThread(ChartStopUpdater(chart, chartId))
    }

    companion object {
        private fun startChartEntry(chart: ChartPanel, context: Context, chartEntry: ChartPanel.ChartArgs) {
            ChartPanel.openChartEntry(chart, context, chartEntry)
        }

        /**
         * Runs on the UI thread: shows a popup with an info icon and reports the chart id through
         * the keyboard's sendAsync.
         */
        private fun showMissingSongError(context: Context, chart: ChartPanel, chartId: Long) {
            val keyboard = Keyboard.instance
            PopupDialog(context, chart.callbacks, "Sorry, but there is a problem with this song. Please try another!",
                keyboard.getResourceString(R.string.OK), Runnable {}).addIcon(
                context,
                R.drawable.info, 60, 60
            )
            keyboard.sendAsync("e", "Song $chartId seems missing!")
        }
    }
}
