/*
 * Downloads a chat song, plays it on one of two alternating recorder instances and drives a
 * progress bar until playback stops. run fetches the song into temp.sav, toggles
 * chat.songPlayerIndex and plays on that instance. It then polls the instance's playing flag every
 * 100 ms, posting progress updates to the UI thread and finally hiding the bar. Download failures
 * call failureCallback and end the thread before monitoring starts. Load or play failures call
 * illegalArgCallback or errorCallback, and monitoring still follows.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import app.popup.AppUtils
import org.obvibex.keyboardfree.R
import java.io.IOException
import java.net.MalformedURLException

internal class SongPlayThread(
    private val songId: Long,
    private val privateKey: String?,
    private val chat: Chat,
    private val v: View,
    private val illegalArgCallback: Runnable?,
    private val errorCallback: Runnable?,
    private val failureCallback: Runnable?
) : Thread() {
    private fun schedulePlayIcon(chat: Chat, v: View) {
        chat.runOnUiThread { showPlayIcon(v) }
    }

    // Replaces the first character of the button label with a play symbol
    private fun showPlayIcon(v: View) {
        // v must be a Button, and its label must be non-empty for substring(1).
        val button = v as Button
        val text = button.text.toString().substring(1)
        button.text = "\u25b6$text"
    }

    private fun updateSongProgress(chat: Chat, startTime: Long, dur: Float) {
        chat.findViewById<View>(R.id.ChatSongProgress)!!.visibility = View.VISIBLE
        val bar = chat.findViewById<View>(R.id.ChatSongProgress) as ProgressBar
        // Elapsed time since startTime divided by dur, then scaled by 1000; for example, 1500
        // elapsed out of 3000 gives 0.5, so progress is set to 500.
        val fraction: Double = ((AppUtils.elapsedRealtime() - startTime) / dur).toDouble()
        bar.progress = (fraction * 1000.0).toInt()
    }

    private fun hideSongProgress(chat: Chat) {
        chat.findViewById<View>(R.id.ChatSongProgress)!!.visibility = View.GONE
    }

    override fun run() {
        AppUtils.log("Playing $songId!! (todo)")
        // The recorder this song plays on, watched below even when another song toggles the index.
        val i: Int
        try {
            // An empty key uses the public songs path; any other key is appended to the file name
            // in the private path. Both branches save to temp.sav under the same cache key.
            if (privateKey == "") {
                AppUtils.downloadWithCache(
                    chat.context,
                    "temp.sav",
                    "https://musicserver.example/keyboard/songs/$songId.sav",
                    "privatesong-$songId",
                    43200
                )
            } else {
                AppUtils.downloadWithCache(
                    chat.context,
                    "temp.sav",
                    "https://musicserver.example/keyboard/privatesongs/$songId-$privateKey.sav",
                    "privatesong-$songId",
                    43200
                )
            }

            // Alternate between playback instances
            i = 1 - chat.songPlayerIndex
            chat.songPlayerIndex = i
            try {
                // songPlayerIndex was just toggled between 0 and 1, so consecutive songs use
                // different recorder instances.
                chat.songPlayers[i].loadFromPath(chat.context, "temp.sav")
                chat.songPlayers[i].play(
                    { schedulePlayIcon(chat, v) },  // Schedule play icon update
                    null,
                    false,
                    v
                )
            } catch (iae: IllegalArgumentException) {
                // Load or play failures only trigger callbacks, and the thread still continues to
                // the monitoring loop below.
                illegalArgCallback?.run()
            } catch (e: Exception) {
                errorCallback?.run()
            }
        } catch (e2: MalformedURLException) {
            // Download failures return early, so the progress bar is never shown or hidden.
            AppUtils.log("Malformed URL" + e2.message)
            failureCallback?.run()
            return
        } catch (ioe2: IOException) {
            AppUtils.log("IO Exception : " + ioe2.message)
            failureCallback?.run()
            return
        }

        // Monitor playback progress
        val dur = chat.songPlayers[i].getLength()
        val startTime = AppUtils.elapsedRealtime()
        // Polls the playing flag every 100 ms and posts one progress update per pass; an
        // interrupted sleep is logged and the loop keeps going.
        while (chat.songPlayers[i].playing.get()) {
            (chat.context as Activity).runOnUiThread { updateSongProgress(chat, startTime, dur) }
            try {
                sleep(100)
            } catch (ie: Exception) {
                AppUtils.log("Exception in sleep.")
            }
        }

        (chat.context as Activity).runOnUiThread { hideSongProgress(chat) }
    }
}
