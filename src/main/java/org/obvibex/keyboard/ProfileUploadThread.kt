/*
 * Uploads the user's profile to the server on a background thread and shows the result on the UI
 * thread. run builds one multipart form from account credentials, progress counters, sound
 * statistics, favorites, unlocked instruments and drums, lesson progress, the about-me text and,
 * if requested, the profile picture file. The response list is read by size. Exactly one entry is
 * success: run raises the data version, then showUploadResult clears the cached picture, updates
 * favorites and saves settings. No entries is an error, and more than one carries a server message
 * at index 1. Any exception goes to showUploadError, and a null context skips all UI.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.os.Build
import app.ads.AdManager
import app.ads.MultipartUtility
import app.popup.CountryHelper
import app.popup.AppUtils
import org.obvibex.keyboard.LoginDialog.hashPassword
import org.obvibex.keyboard.LoginDialog.hashPasswordWithId
import app.popup.SlideInPanel
import app.popup.PopupDialog
import app.popup.SoundManager
import org.obvibex.keyboardfree.R
import java.io.File

internal class ProfileUploadThread(
    private val withPicture: Boolean,
    private val favorite: Boolean,
    private val aboutMe: String,
    private val context: Context?,
    private val callbacks: ArrayList<Runnable>
) : Thread() {

    /**
     * Runs on the UI thread with the finished response; callbacks are passed unchanged to
     * whichever PopupDialog it opens.
     */
    private fun showUploadResult(
        result: List<String>,
        context: Context,
        callbacks: ArrayList<Runnable>,
        favorite: Boolean
    ) {
        AppUtils.log("Profile: Response size was : " + result.size)
        if (result.size == 0) {
            PopupDialog(
                context,
                callbacks,
                Keyboard.settings.getResourceString(R.string.ErrorUploadProfile) + ".",
                Keyboard.settings.getResourceString(R.string.OK)
            )
        } else if (result.size > 1) {
            PopupDialog(context, callbacks, result[1], Keyboard.settings.getResourceString(R.string.OK))
        } else {
            // This branch is reached only when the response has exactly one entry, which is the
            // same case in which run already raised the data version.
            val cachePath = AppUtils.getCacheDirPath(context)
            // Deletes files under the cached profile picture path that ends in the current
            // cacheTimestamp, for example profilepicture-1234 in the cache directory.
            AppUtils.FileHelper.deleteFiles(
                context, "$cachePath/profilepicture-" + Keyboard.settings.cacheTimestamp, ""
            )
            SlideInPanel(
                context as Activity,
                Keyboard.settings.createDefaultTextView(context, "Profile successfully updated!"),
                10,
                3000,
                SlideInPanel.bottomPosition
            )
            ChartPanel.Favorites.updateFavorite(favorite)
            Keyboard.settings.saveSettings("")
        }
    }

    private fun showUploadError(context: Context, list: ArrayList<Runnable>, e: Exception) {
        PopupDialog(
            context,
            list,
            Keyboard.settings.getResourceString(R.string.ErrorUploadProfile) + ": " + e,
            Keyboard.settings.getResourceString(R.string.OK)
        )
    }

    override fun run() {
        try {
            AppUtils.log("SERVER UPLOAD...")
            // Starts as File(""); it is replaced, and only attached to the request, when
            // withPicture is true.
            var fileToUpload = File("")
            if (withPicture) {
                fileToUpload = File(Keyboard.settings.appContext.filesDir.toString() + "/profilepicture.jpg")
                AppUtils.log("Profile: Uploading with picture. File is " + fileToUpload.isFile)
            }
            val multipart = MultipartUtility(
                "https://musicserver.example/keyboard/profileupload1928443.php",
                "UTF-8"
            )
            multipart.addHeaderField("User-Agent", "Music Keyboard")
            multipart.addFormField("user", Keyboard.settings.deviceSerial)
            multipart.addFormField("username", Keyboard.settings.username)
            multipart.addFormField("cid", Keyboard.settings.cacheTimestamp.toString() + "")
            multipart.addFormField(
                "pw",
                "" + hashPassword(Keyboard.settings.username, Keyboard.settings.password)
            )
            multipart.addFormField(
                "npw",
                hashPasswordWithId(Keyboard.settings.cacheTimestamp, Keyboard.settings.password)
            )
            multipart.addFormField("ver", "306")

            // -1.0 is sent when nothing has been played, so the division never runs with a zero
            // count. Example: 3 failures in 60 plays gives 3 / 60.0 * 100 = 5.0.
            var failurePercent = -1.0
            if (SoundManager.playCount > 0) {
                failurePercent = SoundManager.trackFailures / SoundManager.playCount.toDouble() * 100
            }
            multipart.addFormField(
                "debug",
                "SP: " + Build.VERSION.SDK_INT + ": " + failurePercent + " of " + SoundManager.playCount + " " + "channels " + SoundManager.maxStreams
            )
            multipart.addFormField("dp", "" + Keyboard.settings.daysPlayed)
            multipart.addFormField("lvl", "" + Keyboard.settings.levelPoints)
            multipart.addFormField("lm", "" + Keyboard.settings.lessonsMastered)
            multipart.addFormField("fav", "" + favorite)
            multipart.addFormField("lic", "" + AdManager.adFrequency)
            AppUtils.log("License: Uploading " + AdManager.adFrequency)
            multipart.addFormField("favlist", "" + ChartPanel.ChartIdSet.getChartIds())

            // Both lists start with "0" and append ", item" for each match, so no matches still
            // sends "0". For example, two qualifying instruments A and B give "0, A, B".
            var iList = "0"
            for (i in Instruments.instruments.indices) {
                // An instrument is listed when it no longer requires unlocking but still has a
                // non-empty unlockCode; drums below are listed when they are silent and have a
                // non-empty previewKey.
                if (!Instruments.instruments[i].isUnlockRequired && Instruments.instruments[i].unlockCode != "") {
                    AppUtils.log("Adding " + Instruments.instruments[i].name + " to the ilist because disabled is " + Instruments.instruments[i].isUnlockRequired + " and unlockcode is " + Instruments.instruments[i].unlockCode)
                    iList += ", " + Instruments.instruments[i].name
                }
            }
            for (i in BackingTrack.drums.indices) {
                if (BackingTrack.drums[i].silent && BackingTrack.drums[i].previewKey != "") {
                    iList += ", " + BackingTrack.drums[i].id
                }
            }
            val ilistSkip: String
            // ilist is sent only when isHighQuality is false, and the log line records which
            // branch was taken.
            if (!Keyboard.settings.isHighQuality) {
                multipart.addFormField("ilist", "" + iList)
                ilistSkip = "ilist add"
            } else {
                ilistSkip = "ilist skip"
            }
            AppUtils.log(ilistSkip)
            var llist = "0"
            for (i in Lessons.lessons.indices) {
                val unlock = Lessons.lessons[i].progress
                // Lessons with progress 0 or below are left out; each included lesson adds its
                // name and progress, so a lesson L at 3 adds ", L, 3".
                if (unlock > 0) {
                    llist += ", " + Lessons.lessons[i].name + ", " + Lessons.lessons[i].progress
                }
            }
            AppUtils.log("Lesson List: $llist")
            multipart.addFormField("llist", "" + llist)
            multipart.addFormField("lang", CountryHelper.detectCountry(Keyboard.settings.appContext))
            multipart.addFormField("aboutme", aboutMe)
            AppUtils.log("ChatId is " + Keyboard.settings.cacheTimestamp + " *******************************************")
            multipart.addFormField(
                "ns",
                Keyboard.settings.keyPresses.toString() + ""
            )
            // Both the flag and the file part depend on withPicture, so the server gets neither of
            // them without a picture.
            if (withPicture) {
                multipart.addFormField("withpicture", "1")
                multipart.addFilePart("userfile", fileToUpload)
            }
            val list = multipart.finish()
            AppUtils.log("Profile: SERVER REPLIED:$list")
            // The data version is raised here on the worker thread, even when context is null,
            // before any UI is shown.
            if (list.size == 1) {
                Keyboard.settings.setDataVersion(Keyboard.settings.dataVersion + 1) //increase dataversion
                AppUtils.log("Increasing dataversion to " + Keyboard.settings.dataVersion)
            }
            // With a null context the upload still happens, but no result or dialog is shown.
            if (context != null) {
                (context as Activity).runOnUiThread {
                    showUploadResult(
                        list,
                        context,
                        callbacks,
                        favorite
                    )
                }
            }
        } catch (e: Exception) {
            // Every exception type lands here; it is reported through sendAsync and the log even
            // when context is null, and it is only shown on screen when a context exists.
            Keyboard.settings.sendAsync("e", "Fehler beim Hochladen des Profils: $e")
            AppUtils.log("Fehler beim Hochladen des Profils: $e")
            if (context != null) {
                (context as Activity).runOnUiThread { showUploadError(context, callbacks, e) }
                System.err.println(e)
            }
        }
    }
}
