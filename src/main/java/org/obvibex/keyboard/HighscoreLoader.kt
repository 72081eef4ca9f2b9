/*
 * Runnable for a background thread. It posts a multipart form to the highscore service with the
 * keyboard's user, two credential hashes, count, country and days played. The returned string list
 * goes to a HighscoreRowsUpdater on the chart's UI thread. Any exception is only logged, so the
 * loading view and rows stay as they were. chart.context must be an Activity.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.widget.LinearLayout
import android.widget.TextView
import app.popup.AppUtils
import app.popup.CountryHelper
import app.ads.MultipartUtility
import java.io.IOException

class HighscoreLoader(private val count: Int, private val chart: ChartPanel, private val loadingView: TextView, private val rowsLayout: LinearLayout) : Runnable {
    override fun run() {
        AppUtils.log("Loading highscore 1...")
        try {
            val upload =
                MultipartUtility("https://keyboard-charts.example/keyboard/charthighscore153326123.php", "UTF-8")
            upload.addHeaderField("User-Agent", "Music Keyboard")
            val keyboard = Keyboard.instance
            upload.addFormField("user", keyboard.deviceSerial)
            upload.addFormField("username", keyboard.username)
            // cid and count are sent as decimal strings by prefixing an empty string.
            upload.addFormField("cid", "" + keyboard.cacheTimestamp)
            // The same count also goes to the updater, which compares it with the number of
            // returned entries to decide whether to offer a button for more.
            upload.addFormField("count", "" + count)
            upload.addFormField(
                "pw",
                "" + LoginDialog.hashPassword(keyboard.username, keyboard.password)
            )
            // Besides the name-based hash, a second hash is derived from the chat id and the
            // password.
            upload.addFormField("npw", LoginDialog.hashPasswordWithId(keyboard.cacheTimestamp, keyboard.password))
            upload.addFormField("ver", "306")
            upload.addFormField("country", CountryHelper.detectCountry(chart.context))
            // The "selected" country filter is sent only for the highscore of the user's country.
            if (ChartPanel.countryHighscore == 1) {
                upload.addFormField("selected", CountryHelper.detectCountry(chart.context))
            }
            upload.addFormField("dp", "" + keyboard.daysPlayed)
            // finish() returns the response as the list of strings that HighscoreRowsUpdater reads
            // as fields.
            val rows = upload.finish()
            AppUtils.log("Loading highscore 2...")
            (chart.context as Activity).runOnUiThread(
                HighscoreRowsUpdater(
                    loadingView,
                    rows,
                    rowsLayout,
                    chart,
                    count
                )
            )
        } catch (e: IOException) {
            AppUtils.log("Exception: $e")
        } catch (nfe: NumberFormatException) {
            AppUtils.log("Number format exception: $nfe")
        } catch (ex: Exception) {
            AppUtils.log("General exception: $ex")
        }
    }
}
