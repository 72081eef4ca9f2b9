/*
 * Downloads the chart cover for one id on a background thread and shows it in an ImageView on the
 * UI thread. run fetches the image through AppUtils.downloadWithCache and then posts applyCover,
 * which scales the cached file to size by size. Any IOException posts applyFallbackImage with
 * fallbackResId instead. Both UI steps do nothing when imageView is null, and they show a
 * PopupDialog if the image runs out of memory.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import app.popup.AppUtils
import app.popup.PopupDialog
import org.obvibex.keyboardfree.R
import java.io.IOException
import java.net.MalformedURLException

class CoverDownloadThread internal constructor(
        private val context: Context,
        private val id: Long,
        private val imageView: ImageView?,
        private val size: Double,
        private val closeList: ArrayList<Runnable>?,
        private val fallbackResId: Int) : Thread() {

    override fun run() {
        try {
            // For id 42 this requests chartcovers/42.jpg under the cache name chartcover-42.
            // applyCover reads cacheDir/chartcover-42, so both names must stay in step.
            AppUtils.downloadWithCache(context, "", "https://musickeys.example/keyboard/chartcovers/" + id + ".jpg", "chartcover-" + id, 24 * 60)

            (context as Activity).runOnUiThread { applyCover(imageView, context, id, size, closeList) }

        } catch (e: MalformedURLException) {
            AppUtils.log("Malformed URL" + e.message)
        } catch (e: IOException) {
            // A null message becomes the text "null" here, so it is logged by the else branch.
            if (e.message.toString().startsWith("https://musickeys.example/")) {
                AppUtils.log("IO Exception: File missing")
            } else {
                AppUtils.log("IO Exception : " + e.message)
            }

            (context as Activity).runOnUiThread { applyFallbackImage(imageView, fallbackResId, context, closeList) }

        }

    }

    private fun applyCover(imageView: ImageView?, context: Context, id: Long, size: Double, closeList: ArrayList<Runnable>?) {
        if (imageView != null) {
            try {
                Keyboard.instance.loadScaledImage(imageView, context.cacheDir.toString() + "/chartcover-" + id, size, size)
            } catch (error: OutOfMemoryError) {
                PopupDialog(context, closeList, "Cannot load the song cover: not enough memory.", Keyboard.instance.getResourceString(R.string.OK))
            }

        }
    }

    private fun applyFallbackImage(imageView: ImageView?, fallbackResId: Int, context: Context, closeList: ArrayList<Runnable>?) {
        if (imageView != null) {
            try {
                imageView.setImageResource(fallbackResId)
            } catch (error: OutOfMemoryError) {
                PopupDialog(context, closeList, "Cannot load the song cover: not enough memory.", Keyboard.instance.getResourceString(R.string.OK))
            }

        }
    }
}
