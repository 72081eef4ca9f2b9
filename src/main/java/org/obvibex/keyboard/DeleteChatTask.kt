/*
 * Builds one multipart form from the song id and the Keyboard account and device state, sends it,
 * and posts the outcome to the UI thread of the panel's activity. Both the success path and the
 * failure path cast the panel's context to Activity, so the panel must be hosted in one.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.os.Build
import app.ads.MultipartUtility
import app.popup.AppUtils
import app.popup.CountryHelper

/**
 * Background thread that asks the server to delete one of the user's songs, then hands the
 * response or any exception to a handler on the UI thread.
 */
internal class DeleteChatTask(
    private val songId: Int,
    private val panel: ChartPanel,
    private val appContext: Context
) : Thread() {
    override fun run() {
        try {
            val multipart = MultipartUtility("https://musicapp.example/keyboard/chartdelete153326123.php", "UTF-8")
            multipart.addHeaderField("User-Agent", "Music Keyboard")

            val keyboard = Keyboard

            multipart.addFormField("user", keyboard.getDeviceSerial())
            multipart.addFormField("cid", "" + keyboard.getCacheTimestamp())
            multipart.addFormField("chid", "" + songId)

            // Two credential fields are sent: one hashed from the username and password, and one
            // from the cache timestamp and password.
            multipart.addFormField("pw", LoginDialog.hashPassword(keyboard.getUsername(), keyboard.getPassword()))
            multipart.addFormField("npw", "" + LoginDialog.hashPasswordWithId(
                keyboard.getCacheTimestamp(),
                keyboard.getPassword()
            )
            )
            multipart.addFormField("ver", "306")

            multipart.addFormField("country", CountryHelper.detectCountry(panel.getContext()))
            multipart.addFormField(
                "extra",
                android.os.Build.FINGERPRINT + "*" + Build.HARDWARE + "*" + keyboard.getScreenWidth() + "x" +
                        keyboard.getScreenHeight()
            )
            multipart.addFormField("h", AppUtils.encodeAccountName(panel.getContext(), keyboard.getAccountId()))
            multipart.addFormField("ns", "" + keyboard.getKeyPresses())

            // Any exception from this call, or from building the fields above, goes to
            // DeleteErrorHandler instead of DeleteResponseHandler.
            val response = multipart.finish()

            AppUtils.log("Delete: Response: $response")

            (panel.getContext() as Activity).runOnUiThread(DeleteResponseHandler(response, panel, appContext))
        } catch (e: Exception) {
            (panel.getContext() as Activity).runOnUiThread(DeleteErrorHandler(panel, e))
        }
    }
}
