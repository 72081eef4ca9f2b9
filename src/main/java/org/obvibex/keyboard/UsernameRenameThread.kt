/*
 * Renames the account's username on the server from a background thread. The flow mirrors
 * EmailRenameThread: the same form fields are sent without the mode field, the reply is read on
 * the UI thread, and each reply code gets its own dialog. A successful reply updates the name
 * label and stores and saves the new name.
 */
package org.obvibex.keyboard

import android.view.View
import android.widget.TextView
import app.ads.MultipartUtility
import app.popup.AppUtils
import app.popup.CountryHelper
import app.popup.PopupDialog
import org.obvibex.keyboardfree.R

/**
 * Started by Settings.renameUsername after the user confirms; newUsername has already been
 * trimmed, capped at 18 characters and checked for a minimum length.
 */
class UsernameRenameThread(private val newUsername: String, private val context: Settings) : Thread() {
    override fun run() {
        try {
            AppUtils.log("Thread: Renaming...")
            val multipartRequest = MultipartUtility("https://server.example/keyboard/renameuser153326123.php", "UTF-8")
            multipartRequest.addHeaderField("User-Agent", "Music Keyboard")
            multipartRequest.addFormField("user", Keyboard.deviceSerial)
            multipartRequest.addFormField("cid", "" + Keyboard.cacheTimestamp)
            multipartRequest.addFormField("pw", LoginDialog.hashPassword(Keyboard.getUsername(), Keyboard.password))
            // pw2 hashes the new username with the stored password, while pw hashes the current
            // one.
            multipartRequest.addFormField("pw2", LoginDialog.hashPassword(newUsername, Keyboard.password))
            multipartRequest.addFormField("npw", LoginDialog.hashPasswordWithId(Keyboard.cacheTimestamp, Keyboard.password))
            multipartRequest.addFormField("ver", "" + 306)
            multipartRequest.addFormField("lang", CountryHelper.detectCountry(context))
            multipartRequest.addFormField("ns", "" + Keyboard.keyPresses)
            multipartRequest.addFormField("old", "" + Keyboard.getUsername())
            multipartRequest.addFormField("new", "" + newUsername)
            multipartRequest.addFormField("thelast", "x")
            // finish blocks until the reply arrives, which is why this runs off the UI thread; its
            // exceptions go to the catch below.
            val responseLines = multipartRequest.finish()
            // All dialogs and views are touched only inside this Runnable on the UI thread;
            // exceptions raised in it are not covered by the catch below.
            context.runOnUiThread(object : Runnable {
                override fun run() {
                    AppUtils.log("Response: " + responseLines)
                    // Unlike the email reply, the first line is not checked to be a number; any
                    // reply with fewer than two lines counts as a failed rename.
                    if (responseLines.size < 2) {
                        PopupDialog(context, context.dialogStack, Keyboard.getResourceString(R.string.ErrorRenaming1), Keyboard.getResourceString(R.string.OK))
                    } else if (responseLines[0] == "-1") {
                        PopupDialog(context, context.dialogStack, Keyboard.getResourceString(R.string.ErrorUsernameExists), Keyboard.getResourceString(R.string.OK))
                        AppUtils.log("New user was:" + responseLines[1])
                    } else if (responseLines[0] == "-2") {
                        // For code -2 the second reply line is placed between the two wait texts,
                        // and a clock icon sized 20 dp in pixels is added.
                        PopupDialog(context, context.dialogStack, Keyboard.getResourceString(R.string.RenameWait1) + " " + responseLines[1] + " " + Keyboard.getResourceString(R.string.RenameWait2), Keyboard.getResourceString(R.string.OK)).addIcon(context, R.drawable.clock, Keyboard.dpToPixels(20f), Keyboard.dpToPixels(20f))
                    } else if (responseLines[0] == "1") {
                        // On success the label, the stored username and the saved settings are
                        // updated in that order; any other code shows no dialog.
                        PopupDialog(context, context.dialogStack, Keyboard.getResourceString(R.string.RenameSuccessful), Keyboard.getResourceString(R.string.OK))
                        val usernameTextView = context.findViewById<View>(R.id.UsernameText) as TextView
                        usernameTextView.setText(newUsername)
                        Keyboard.setUsername(newUsername)
                        Keyboard.saveSettings("")
                    }
                }
            })
        } catch (renameException: Exception) {
            // A failure before a reply, such as a network error, is reported on the UI thread and
            // its message is logged.
            context.runOnUiThread(object : Runnable {
                override fun run() {
                    PopupDialog(context, context.dialogStack, Keyboard.getResourceString(R.string.ErrorRenaming2), Keyboard.getResourceString(R.string.OK))
                    AppUtils.log(renameException.message)
                }
            })
        }
    }
}
