/*
 * On a background thread, asks the server to swap two favorite charts, sending each chart id with
 * the other's index as its new position. On success, it swaps the local ChartIdSet entries and
 * refreshes the panel. A response with any size other than one is logged and leaves local state
 * unchanged.
 */
package org.obvibex.keyboard

import app.ads.MultipartUtility
import app.popup.AppUtils
import java.io.IOException

internal class SwapFavoritesTask(
    private val index1: Int,
    private val index2: Int,
    private val panel: ChartPanel
) : Thread() {
    override fun run() {
        try {
            val multipart = MultipartUtility("https://musicapp.example/keyboard/favoriteswap153326123.php", "UTF-8")
            multipart.addHeaderField("User-Agent", "Music Keyboard")
            multipart.addFormField("ver", "306")
            val keyboard = Keyboard

            multipart.addFormField("cid", "" + keyboard.getCacheTimestamp())

            // Both indices must be in range for getChartIds(); an out-of-range index throws an
            // exception that is not an IOException, so the catch below does not handle it.
            multipart.addFormField("chid1", "" + ChartPanel.ChartIdSet.getChartIds()[index1])
            multipart.addFormField("chid2", "" + ChartPanel.ChartIdSet.getChartIds()[index2])
            // For example, swapping 2 and 5 sends pos1=5 and pos2=2.
            multipart.addFormField("pos1", "" + index2)
            multipart.addFormField("pos2", "" + index1)

            multipart.addFormField("pw", LoginDialog.hashPassword(keyboard.getUsername(), keyboard.getPassword()))

            multipart.addFormField("npw", LoginDialog.hashPasswordWithId(
                keyboard.getCacheTimestamp(),
                keyboard.getPassword()
            )
            )
            val response = multipart.finish()

            AppUtils.log("Response was: $response")

            if (response.size != 1) {
                AppUtils.log("Swap error!")
                return
            }

            // The local order changes only after the server's one-element reply.
            ChartPanel.ChartIdSet.swap(index1, index2)
            panel.refresh(0, 0, null)
        } catch (e: IOException) {
            AppUtils.log("IO Exception swapping favorites: $e")
        }
    }
}
