/*
 * Changes the account email on the server without blocking the screen. Settings.renameEmail starts
 * this thread, and run sends a multipart form. The reply lines are then handed to the UI thread,
 * which shows a PopupDialog and, on success, stores the new address. The network wait in finish
 * stays on this thread, while every dialog and view call is posted through runOnUiThread.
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
 * Holds the requested address and the Settings activity that started it. The activity is the
 * dialog context, owns dialogStack and holds the EmailText view that is updated on success.
 */
class EmailRenameThread(private val newEmail: String, private val context: Settings) : Thread() {
    override fun run() {
        AppUtils.log("Thread: Renaming Email...")
        try {
            val multipartRequest = MultipartUtility("https://server.example/keyboard/renameuser153326123.php", "UTF-8")
            multipartRequest.addHeaderField("User-Agent", "Music Keyboard")
            multipartRequest.addFormField("user", Keyboard.deviceSerial)
            multipartRequest.addFormField("cid", "" + Keyboard.cacheTimestamp)
            // pw is hashed from the current username and pw2 from the new email, each with the
            // same stored password.
            multipartRequest.addFormField("pw", LoginDialog.hashPassword(Keyboard.getUsername(), Keyboard.password))
            multipartRequest.addFormField("pw2", LoginDialog.hashPassword(newEmail, Keyboard.password))
            multipartRequest.addFormField("npw", LoginDialog.hashPasswordWithId(Keyboard.cacheTimestamp, Keyboard.password))
            multipartRequest.addFormField("ver", "" + 306)
            multipartRequest.addFormField("lang", CountryHelper.detectCountry(context))
            multipartRequest.addFormField("ns", "" + Keyboard.keyPresses)
            multipartRequest.addFormField("old", "" + Keyboard.getUsername())
            multipartRequest.addFormField("new", "" + newEmail)
            multipartRequest.addFormField("mode", "email")
            multipartRequest.addFormField("thelast", "x")
            // finish sends the request and returns the reply as a list of lines. Exceptions from
            // it, or from the field calls above, go to the catch below.
            val responseLines = multipartRequest.finish()
            // Dialogs and views may be touched only on the UI thread, so the reply is inspected
            // there. This Runnable runs later and outside the try, so its own exceptions are not
            // caught below.
            context.runOnUiThread(object : Runnable {
                override fun run() {
                    AppUtils.log("Renaming: Response: " + responseLines)
                    // A reply needs at least two lines and a number first (an error page has
                    // neither); anything else is reported as a generic rename error.
                    if (responseLines.size < 2 || responseLines[0].toIntOrNull() == null) {
                        PopupDialog(context, context.dialogStack, Keyboard.getResourceString(R.string.ErrorRenaming1), Keyboard.getResourceString(R.string.OK))
                    } else if (responseLines[0] == "-1") {
                        PopupDialog(context, context.dialogStack, Keyboard.getResourceString(R.string.ErrorEmailExists), Keyboard.getResourceString(R.string.OK))
                    } else if (responseLines[0] == "-100") {
                        PopupDialog(context, context.dialogStack, Keyboard.getResourceString(R.string.ErrorNotLoggedIn), Keyboard.getResourceString(R.string.OK))
                    } else if (responseLines[0] == "1") {
                        // On success the label, the stored email and the saved settings are
                        // updated in that order.
                        PopupDialog(context, context.dialogStack, Keyboard.getResourceString(R.string.EmailRenameSuccessfull), Keyboard.getResourceString(R.string.OK))
                        val emailTextView = context.findViewById<View>(R.id.EmailText) as TextView
                        emailTextView.setText(newEmail)
                        Keyboard.setEmail(newEmail)
                        Keyboard.saveSettings("")
                    } else if (responseLines[0].toInt() < 0) {
                        PopupDialog(context, context.dialogStack, "Error sending request email: " + responseLines[1], Keyboard.getResourceString(R.string.OK))
                    }
                }
            })
        } catch (renameException: Exception) {
            AppUtils.log("Thread: Renaming: Exception...")
            // A failure before any reply, such as a network error, is reported on the UI thread
            // with the second rename error text.
            context.runOnUiThread(object : Runnable {
                override fun run() {
                    PopupDialog(context, context.dialogStack, Keyboard.getResourceString(R.string.ErrorRenaming2), Keyboard.getResourceString(R.string.OK))
                    AppUtils.log(renameException.message)
                }
            })
        }
    }
}
