/*
 * Asks the server for a user name for this device and then, if a password is stored, sends a
 * password repair request that may clear it. Both requests run one after the other on this thread.
 * An IOException in the first request skips the second, and any IOException is only printed to
 * standard error.
 */
package org.obvibex.keyboard

import app.popup.CountryHelper
import app.ads.MultipartUtility
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder

class UsernameFetchThread internal constructor() : Thread() {

    override fun run() {
        try {
            var inputLine: String?
            val countryCode = CountryHelper.detectCountry(Keyboard.instance.context)

            var url = URL("https://musickeys.example/keyboard/getusername153326123.php?c=" + URLEncoder.encode(countryCode, "UTF-8") + "&ver=306&cid=" + Keyboard.instance.cacheTimestamp)
            val reader = BufferedReader(InputStreamReader(url.openStream()))

            inputLine = reader.readLine()
            // Each reply line of three or more characters is passed to setUsername, so the last
            // such line wins: lines "ab", "bob", "carol" leave "carol", and shorter lines are
            // ignored.
            while (inputLine != null) {
                if (inputLine.length >= 3) {
                    Keyboard.instance.setUsername(inputLine)
                }

                inputLine = reader.readLine()
            }
            reader.close()

            // The password repair request is sent only when the stored password is non-empty.
            if (Keyboard.instance.password != "") {
                // Fix the password
                val multipart = MultipartUtility("https://musickeys.example/keyboard/repairpassword153326123.php", "UTF-8")
                multipart.addHeaderField("User-Agent", "Music Keyboard")

                multipart.addFormField("uid", Keyboard.instance.deviceSerial)
                multipart.addFormField("cid", "" + Keyboard.instance.cacheTimestamp)
                multipart.addFormField("ver", "306")

                multipart.addFormField("pwd", "" + LoginDialog.hashPassword(Keyboard.instance.username, Keyboard.instance.password))
                multipart.addFormField("npw", LoginDialog.hashPasswordWithId(Keyboard.instance.cacheTimestamp, Keyboard.instance.password))
                // ns and days add the key-press count and the days played to the same identifiers
                // that the statistics upload sends.
                multipart.addFormField("ns", "" + Keyboard.instance.keyPresses)
                multipart.addFormField("days", "" + Keyboard.instance.daysPlayed)

                val response = multipart.finish()
                // Only an exact "[repair]" reply clears the password and resets the login.
                if (response.toString() == "[repair]") {
                    Keyboard.instance.password = ""
                    Keyboard.instance.resetLogin("")
                }
            }
        } catch (e: IOException) {
            System.err.println(e)
        }

    }
}
