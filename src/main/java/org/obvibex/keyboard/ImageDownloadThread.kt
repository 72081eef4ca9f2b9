package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import app.popup.AppUtils
import org.obvibex.keyboardfree.R
import java.io.IOException
import java.net.MalformedURLException

class ImageDownloadThread internal constructor(
        private val fileName: String,
        private val context: Context,
        private val folder: String,
        private val imageView: ImageView?) : Thread() {

    override fun run() {
        try {
            val newURL = "https://musickeys.example/keyboard/privatefiles/" + fileName
            // A URL already in pendingDownloads is not requested again, and the steps below are
            // left to that download, whose file is not whole yet.
            if (!AppUtils.pendingDownloads.contains(newURL)) {
                AppUtils.log("ImageSelector: Downloading $fileName!")
                AppUtils.downloadFile(context, newURL, folder + fileName)
            } else {
                AppUtils.log("ImageSelector: Don't download $newURL twice! - Give the first try some time!")
                return
            }

            // Turns the downloaded file into a ".jpg" copy using the user name, then
            // deletes the raw download.
            Keyboard.instance.prepareFile(context, folder + fileName, folder + fileName + ".jpg", Keyboard.instance.username)
            AppUtils.FileHelper.deleteFiles(context, folder + fileName, "")

            (context as Activity).runOnUiThread { showDownloadedImage(fileName, folder, imageView) }

        } catch (e: MalformedURLException) {
            AppUtils.log("ImageSelector: Malformed URL" + e.message)
        } catch (e: IOException) {
            (context as Activity).runOnUiThread { showNoConnectionImage(imageView) }

            if (e.message.toString().startsWith("https://musickeys.example/")) {
                AppUtils.log("ImageSelector: IO Exception: File missing: $folder$fileName.jpg")
            } else {
                AppUtils.log("ImageSelector: IO Exception : " + e.message)
            }
        }

    }

    private fun showDownloadedImage(fileName: String, folder: String, imageView: ImageView?) {
        try {
            AppUtils.log("ImageSelector: Trying to set Image " + fileName)
            val bitmapPicture = BitmapFactory.decodeFile(folder + fileName + ".jpg")
            // Both a missing view and a failed decode leave the image untouched.
            if (imageView != null && bitmapPicture != null) {
                imageView.setImageBitmap(bitmapPicture)
                AppUtils.log("ImageSelector: Setting Image $fileName")
            }
        } catch (error: OutOfMemoryError) {
            // out of memory: the image is left unchanged
        }

    }

    private fun showNoConnectionImage(imageView: ImageView?) {
        try {
            AppUtils.log("ImageSelector: No Connection!")
            if (imageView != null) {
                imageView.setImageResource(R.drawable.noconnection)
            }
        } catch (error: OutOfMemoryError) {
            // out of memory: the image is left unchanged
        }

    }
}
