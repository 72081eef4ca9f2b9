/*
 * Sends one usage event to the server as a GET request and logs each line of the reply. Building
 * and sending the request both run inside Keyboard.instance.lock, so this never overlaps other
 * code holding that lock. An IOException is only logged, and a failed event is not retried.
 */
package org.obvibex.keyboard

import app.popup.AppUtils
import app.popup.CountryHelper
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder

class EventLogThread internal constructor(private val action: String, private val data: String) : Thread() {

    override fun run() {
        try {
            synchronized(Keyboard.instance.lock) {
                var moreData = ""
                val countryCode = CountryHelper.detectCountry(Keyboard.instance.context)
                val serial = Keyboard.instance.deviceSerial

                // "chat" events add user name, days played, open chat room and lessons mastered; "e"
                // events append the API level; others add nothing.
                if (action == "chat") {
                    moreData = "&n=" + URLEncoder.encode(Keyboard.instance.username, "UTF-8") + "&d=" + URLEncoder.encode("" + Keyboard.instance.daysPlayed, "UTF-8") +
                            "&r=" + URLEncoder.encode(Chat.getOpenRoom()) + "&cid=" + Keyboard.instance.cacheTimestamp + "&l=" + Keyboard.instance.lessonsMastered
                    AppUtils.log("Sending " + this.data + " to country " + countryCode)
                } else if (action == "e") {
                    // This value has no "&key=" prefix, so it lands at the end of the data2 value:
                    // data "x" with API level 30 becomes data2=x+%2830%29.
                    moreData = URLEncoder.encode(" (" + Keyboard.instance.apiLevel + ")", "UTF-8")
                }

                // The notes, c, t, data1 and data2 parameters carry the key presses, the country,
                // the action, the device serial and the data, and each string is URL-encoded.
                val url = URL("https://musickeys.example/keyboard/events153326123.php?v=2&notes=" + Keyboard.instance.keyPresses + "&c=" + URLEncoder.encode(countryCode, "UTF-8") + "&ver=306&t=" + URLEncoder.encode(action, "UTF-8") + "&data1=" + URLEncoder.encode(serial, "UTF-8") + "&data2=" + URLEncoder.encode(data, "UTF-8") + moreData)
                val `in` = BufferedReader(InputStreamReader(url.openStream()))
                var inputLine: String? = `in`.readLine()
                while (inputLine != null) {
                    AppUtils.log(inputLine)
                    inputLine = `in`.readLine()
                }
                `in`.close()
            }
        } catch (e: IOException) {
            AppUtils.log("Playback: Exception: $e")
        }

    }
}
