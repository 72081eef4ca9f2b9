/*
 * Sends a request to ignore another user from a background thread and reports the outcome on the
 * UI thread. run posts a multipart form with this device's identity and credentials plus the
 * target's device id, name and chat id. It then branches on how many strings finish returns: two
 * means a server message, none means an error, and any other count means success. On success the
 * user is appended to Chat.ignoredUsers, the chat is updated, settings are saved and a
 * confirmation panel replaces the open profile card. The context must be an Activity, because
 * every UI path casts it.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import app.ads.MultipartUtility
import app.popup.CountryHelper
import app.popup.AppUtils
import org.obvibex.keyboard.LoginDialog.hashPassword
import org.obvibex.keyboard.LoginDialog.hashPasswordWithId
import app.popup.SlideInPanel
import java.io.IOException

internal class IgnoreUserThread(private val deviceId: String, private val theirUsername: String, private val theirChatId: Long, private val context: Context, private val chat: Chat?) : Thread() {

    /**
     * Shows result[1] as the server's text; it is called only when the response has exactly two
     * entries, so index 1 exists.
     */
    private fun showServerMessage(context: Context, result: List<String>) {
        SlideInPanel(
            context as Activity,
            Keyboard.settings.createDefaultTextView(context, result[1]),
            10,
            6000,
            SlideInPanel.bottomPosition
        )
    }

    private fun showIgnoreError(context: Context) {
        SlideInPanel(
            context as Activity,
            Keyboard.settings.createDefaultTextView(context, "There was an error ignoring. Please try again."),
            10,
            6000,
            SlideInPanel.bottomPosition
        )
    }

    private fun showIgnoredConfirmation(context: Context, theirUsername: String) {
        // The open profile card is dismissed before the confirmation so the ignored user's
        // profile is no longer on screen.
        Chat.profileCard?.dismiss(context, true)
        SlideInPanel(
            context as Activity,
            Keyboard.settings.createDefaultTextView(context, "Ignored $theirUsername"),
            10,
            6000,
            SlideInPanel.bottomPosition
        )
    }

    override fun run() {
        try {
            // The whole request sits inside the try, so an IOException anywhere in building or
            // sending it ends in the same error panel as an empty response.
            val multipart = MultipartUtility(
                "https://musicserver.example/keyboard/ignoreadd153326123.php",
                "UTF-8"
            )
            multipart.addHeaderField(
                "User-Agent",
                "Music Keyboard"
            )
            multipart.addFormField("did", Keyboard.settings.deviceSerial)
            multipart.addFormField("did2", deviceId)
            multipart.addFormField("name", Keyboard.settings.username)
            multipart.addFormField("name2", theirUsername)
            multipart.addFormField("ver", "306")
            multipart.addFormField("cid", Keyboard.settings.cacheTimestamp.toString() + "")
            multipart.addFormField("cid2", theirChatId.toString() + "")
            multipart.addFormField("pw", hashPassword(Keyboard.settings.username, Keyboard.settings.password))
            multipart.addFormField(
                "npw",
                hashPasswordWithId(Keyboard.settings.cacheTimestamp, Keyboard.settings.password)
            )
            multipart.addFormField("country", CountryHelper.detectCountry(context))
            multipart.addFormField(
                "ns",
                Keyboard.settings.keyPresses.toString() + ""
            )
            val list = multipart.finish()
            AppUtils.log("Response was: $list")
            // Example: a response of [x, msg] shows msg, [] shows the generic error, and [ok] or
            // three entries count as success.
            if (list.size == 2) {
                (context as Activity).runOnUiThread { showServerMessage(context, list) }
            } else if (list.size == 0) {
                (context as Activity).runOnUiThread { showIgnoreError(context) }
            } else {
                AppUtils.log("Adding Ignore: $deviceId,$theirChatId,$theirUsername")
                // The entry is added and the chat updated here on the worker thread, before
                // saveSettings persists the list; only the confirmation panel is posted to the UI
                // thread.
                Chat.ignoredUsers.add(Chat.ChatRoom(deviceId, theirChatId, theirUsername))
                chat?.updateChat(false, 0)
                (context as Activity).runOnUiThread {
                    showIgnoredConfirmation(
                        context,
                        theirUsername
                    )
                }
                Keyboard.settings.saveSettings("")
            }
        } catch (ioe: IOException) {
            AppUtils.log("Ignore: IO-Exception: $ioe")
            (context as Activity).runOnUiThread { showIgnoreError(context) }
        }
    }
}
