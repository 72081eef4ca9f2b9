/*
 * Fetches the profile picture for one user id in the background and shows it, scaled to size by
 * size, in an ImageView on the UI thread. run downloads it through AppUtils.downloadWithCache
 * under the name profilepicture-<id>, and applyProfilePicture then reads that file back from the
 * cache directory. On an IOException, applyProfileFallback shows fallbackResId instead. context
 * must be an Activity, because both results are posted with runOnUiThread. Both UI steps skip a
 * null imageView and answer an OutOfMemoryError with a PopupDialog built on closeList.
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

class ProfilePictureDownloadThread internal constructor(  private val context: Context,
                                                          private val id: Long,
                                                          private val imageView: ImageView?,
                                                          private val size: Double, private val closeList: ArrayList<Runnable>, private val fallbackResId: Int) : Thread() {

    override fun run() {
        try {
            // For id 7 this requests profilepictures/7.jpg and caches it as profilepicture-7. It
            // passes 24 * 60 = 1440 as the last argument, the same value the chart cover download
            // uses.
            AppUtils.downloadWithCache(context, "", "https://musickeys.example/keyboard/profilepictures/" + id + ".jpg", "profilepicture-" + id, 24 * 60)

            (context as Activity).runOnUiThread { applyProfilePicture(imageView, context, id, size, closeList) }

        } catch (e: MalformedURLException) {
            // A malformed URL is only logged, so neither the picture nor the fallback is set.
            AppUtils.log("Malformed URL" + e.message)
        } catch (e: IOException) {
            // The message is only logged; any failed download gets the fallback image.
            if (e.message != null) {
                if (e.message.toString().startsWith("https://musickeys.example/")) {
                    AppUtils.log("IO Exception: File missing")
                } else {
                    AppUtils.log("IO Exception : " + e.message)
                }

            }
            (context as Activity).runOnUiThread { applyProfileFallback(imageView, fallbackResId, context, closeList) }
        }

    }

    private fun applyProfilePicture(imageView: ImageView?, context: Context, id: Long, size: Double, closeList: ArrayList<Runnable>) {
        if (imageView != null) {
            try {
                Keyboard.instance.loadScaledImage(imageView, context.cacheDir.toString() + "/profilepicture-" + id, size, size)
            } catch (error: OutOfMemoryError) {
                PopupDialog(context, closeList, "Cannot load the profile picture: not enough memory.", Keyboard.instance.getResourceString(R.string.OK))
            }

        }
    }

    private fun applyProfileFallback(imageView: ImageView?, fallbackResId: Int, context: Context, closeList: ArrayList<Runnable>) {
        if (imageView != null) {
            try {
                imageView.setImageResource(fallbackResId)
            } catch (error: OutOfMemoryError) {
                PopupDialog(context, closeList, "Cannot load the profile picture: not enough memory.", Keyboard.instance.getResourceString(R.string.OK))
            }

        }
    }
}
