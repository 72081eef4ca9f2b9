/*
 * Uploads, as a multipart form, the seconds spent on the keyboard, in chat and in rooms, together
 * with the device serial and two password hashes. It zeroes those counters only when the server
 * confirms the upload.
 */
package org.obvibex.keyboard

import app.popup.AppUtils
import app.ads.MultipartUtility
import java.io.IOException

class StatisticsUploadThread internal constructor() : Thread() {

    override fun run() {
        try {
            val multipart = MultipartUtility("https://musickeys.example/keyboard/statistics153326123.php", "UTF-8")
            multipart.addHeaderField("User-Agent", "Music Keyboard")

            multipart.addFormField("uid", Keyboard.instance.deviceSerial)
            multipart.addFormField("cid", "" + Keyboard.instance.cacheTimestamp)
            multipart.addFormField("ver", "306")

            multipart.addFormField("pwd", "" + LoginDialog.hashPassword(Keyboard.instance.username, Keyboard.instance.password))
            multipart.addFormField("npw", LoginDialog.hashPasswordWithId(Keyboard.instance.cacheTimestamp, Keyboard.instance.password))
            multipart.addFormField("kb", "" + Keyboard.instance.keyboardSeconds)
            multipart.addFormField("ch", "" + Keyboard.instance.chatSeconds)
            multipart.addFormField("ro", "" + Keyboard.instance.roomSeconds)


            val response = multipart.finish()
            // Only the exact reply "[ok]" resets the three counters. Any other reply, or an
            // IOException, leaves them as they are, so a later upload sends them again.
            if (response.toString() == "[ok]") {
                AppUtils.log("Sending Statistics succeeded!")
                Keyboard.instance.keyboardSeconds = 0
                Keyboard.instance.roomSeconds = 0
                Keyboard.instance.chatSeconds = 0
            } else {
                AppUtils.log("Error with Statistics: $response")
            }

        } catch (ignored: IOException) {
        }

    }
}
