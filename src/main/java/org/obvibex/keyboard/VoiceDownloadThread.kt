/*
 * Downloads one private voice message, prepares it into a playable ".mp4" file and plays it in the
 * given layout and text view. run fetches the raw file into folder + fileName and has
 * Keyboard.instance.prepareFile write folder + fileName + ".mp4" using the user name. It then
 * deletes the raw file and posts playVoice to the UI thread. An IOException posts showVoiceError
 * instead. context must be an Activity for both posts.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import app.popup.AppUtils
import java.io.IOException
import java.net.MalformedURLException

class VoiceDownloadThread internal constructor(
        private val fileName: String,
        private val context: Context,
        private val folder: String,
        private val layout: LinearLayout,
        private val textView: TextView) : Thread() {

    override fun run() {
        try {
            val newURL = "https://musickeys.example/keyboard/privatevoice/" + fileName
            AppUtils.log("Voice: URL WAS $newURL")
            // Duplicate requests for the same URL are skipped while one is pending: the pending
            // download prepares and plays the file once it is whole.
            if (!AppUtils.pendingDownloads.contains(newURL)) {
                AppUtils.downloadFile(context, newURL, folder + fileName)
            } else {
                AppUtils.log("Voice: Don't download $newURL twice! - Give the first try some time!")
                return
            }

            // For fileName "v1" and folder "/f/", the raw download is /f/v1 and the played file is
            // /f/v1.mp4. The raw file is deleted only after prepareFile returns without throwing.
            Keyboard.instance.prepareFile(context, folder + fileName, folder + fileName + ".mp4", Keyboard.instance.username)
            AppUtils.FileHelper.deleteFiles(context, folder + fileName, "")

            (context as Activity).runOnUiThread { playVoice(context, layout, textView, folder, fileName) }

        } catch (e: MalformedURLException) {
            AppUtils.log("Voice: Malformed URL" + e.message)
        } catch (e: IOException) {
            (context as Activity).runOnUiThread { showVoiceError(textView) }

            if (e.message.toString().startsWith("https://musickeys.example/")) {
                AppUtils.log("ImageSelector: IO Exception: File missing: $folder$fileName.jpg")
            } else {
                AppUtils.log("ImageSelector: IO Exception : " + e.message)
            }
        }

    }

    private fun playVoice(context: Context, layout: LinearLayout, text: TextView, folder: String, fileName: String) {
        try {
            Chat.playVoiceFile(context, layout, text, folder + fileName + ".mp4")
        } catch (error: OutOfMemoryError) {
            // out of memory: playback is skipped
        }

    }

    /**
     * Replaces the text view's text with the failure message at 20 sp and leaves the layout
     * untouched.
     */
    private fun showVoiceError(textView: TextView) {
        try {
            textView.text = "Could not download the file."
            textView.textSize = 20.0f
        } catch (error: OutOfMemoryError) {
            // out of memory: the text is left unchanged
        }

    }
}
