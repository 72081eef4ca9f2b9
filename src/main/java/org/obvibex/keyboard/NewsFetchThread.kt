/*
 * On a background thread, sends a news request with a count of 100 and the account credentials,
 * then passes the returned rows to RoomManager.renderNews with the news board and its frame.
 */
package org.obvibex.keyboard

import app.ads.MultipartUtility
import app.popup.AppUtils

internal class NewsFetchThread : Thread() {
    override fun run() {
        try {
            val multipart = MultipartUtility("https://musicapp.example/keyboard/getnews153326123.php", "UTF-8")
            multipart.addHeaderField("User-Agent", "Music Keyboard")

            val keyboard = Keyboard

            multipart.addFormField("user", keyboard.getDeviceSerial())
            multipart.addFormField("cid", "" + keyboard.getCacheTimestamp())
            multipart.addFormField("count", "100")
            multipart.addFormField("npw", "" + LoginDialog.hashPasswordWithId(
                keyboard.getCacheTimestamp(),
                keyboard.getPassword()
            )
            )
            multipart.addFormField("ver", "306")

            val rows = multipart.finish()

            val roomManager = RoomManager
            val board = roomManager.newsboard
            val frame = roomManager.newsboardframe
            roomManager.renderNews(rows, board, frame, false)
        } catch (e: Exception) {
            // Every exception type is caught here, including failures inside renderNews, and the
            // stack trace is passed to AppUtils.clearFile.
            AppUtils.clearFile(Keyboard.getActivity(), "Generating News Exception: " + AppUtils.getStackTraceString(e))
        }
    }
}
