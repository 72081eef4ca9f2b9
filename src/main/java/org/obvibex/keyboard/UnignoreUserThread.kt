/*
 * Sends a request to unignore another user from a background thread and updates local state on
 * success. run posts the same identity and credential fields as the ignore request, except the
 * target's name. It reads the response by size: two entries show a server message, none shows an
 * error, and any other count is success. On success, entries for the user are removed from
 * Chat.ignoredUsers on the worker thread. finishUnignore then runs on the UI thread to update the
 * chat, show a confirmation, repeat the removal, clear the overlay, reopen settings and save. The
 * context must be an Activity.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.view.View
import app.ads.MultipartUtility
import app.popup.CountryHelper
import app.popup.AppUtils
import org.obvibex.keyboard.LoginDialog.hashPassword
import org.obvibex.keyboard.LoginDialog.hashPasswordWithId
import app.popup.SlideInPanel
import java.io.IOException

internal class UnignoreUserThread(
    private val deviceId: String,
    private val theirChatId: Long,
    private val context: Context,
    private val chat: Chat,
    private val theirUsername: String
) : Thread() {

    /**
     * Called only for two-entry responses, so result[1] is the server's text.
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

    private fun showUnignoreError(context: Context) {
        SlideInPanel(
            context as Activity,
            Keyboard.settings.createDefaultTextView(context, "There was an error unignoring. Please try again."),
            10,
            6000,
            SlideInPanel.bottomPosition
        )
    }

    /**
     * Repeats the ignoredUsers removal already done in run, using the same rule; entries removed
     * there are no longer found here.
     */
    private fun finishUnignore(
        chat: Chat,
        context: Context,
        theirUsername: String,
        theirChatId: Long,
        deviceId: String
    ) {
        chat.updateChat(false, 0)
        SlideInPanel(
            context as Activity,
            Keyboard.settings.createDefaultTextView(context, "Successfully unignored $theirUsername"),
            10,
            6000,
            SlideInPanel.bottomPosition
        )
        // Iterates from the end so removeAt does not shift entries still to be visited. For
        // example, chat ids [5, 7, 5] with theirChatId 5 remove index 2, keep index 1, then remove
        // index 0.
        for (i in Chat.ignoredUsers.indices.reversed()) {
            // A positive chat id matches the entry's chatId. A zero or negative id falls back to matching
            // on deviceId.
            if (theirChatId > 0 && Chat.ignoredUsers[i].chatId == theirChatId) {
                Chat.ignoredUsers.removeAt(i)
            }
            if (theirChatId <= 0 && Chat.ignoredUsers[i].deviceId == deviceId) {
                Chat.ignoredUsers.removeAt(i)
            }
        }
        // The overlay is hidden and emptied before onSettingsClicked runs, and saveSettings
        // persists the shortened list last.
        if (chat.overlayLayout != null) {
            chat.overlayLayout!!.visibility = View.GONE
            chat.overlayLayout!!.removeAllViews()
        }
        chat.onSettingsClicked(null)
        Keyboard.settings.saveSettings("")
    }

    override fun run() {
        try {
            // Only IOException is caught; removal and UI posting happen only after finish returns.
            val multipart = MultipartUtility(
                "https://musicserver.example/keyboard/ignoreremove153326123.php",
                "UTF-8"
            )
            multipart.addHeaderField(
                "User-Agent",
                "Music Keyboard"
            )
            multipart.addFormField("did", Keyboard.settings.deviceSerial)
            multipart.addFormField("did2", deviceId)
            multipart.addFormField("name", Keyboard.settings.username)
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
            // Example: [a, msg] shows msg, [] shows the error, and [ok] or three entries count as
            // success.
            if (list.size == 2) {
                (context as Activity).runOnUiThread { showServerMessage(context, list) }
            } else if (list.size == 0) {
                (context as Activity).runOnUiThread { showUnignoreError(context) }
            } else {
                // Without a usable chat id (zero or below), entries are matched by device id.
                // Otherwise they are matched by their chat id.
                if (theirChatId <= 0) {
                    // Reverse order keeps indices valid after removeAt, and every matching entry
                    // is removed, not just the first one.
                    for (i in Chat.ignoredUsers.indices.reversed()) {
                        if (Chat.ignoredUsers[i].deviceId == deviceId) {
                            AppUtils.log(
                                "Ignore: " + "Removing " + i + " (" + Chat.ignoredUsers[i].name
                                    + " because no chat id and device " + Chat.ignoredUsers[i].deviceId
                                    + " equals " + deviceId
                            )
                            Chat.ignoredUsers.removeAt(i)
                        }
                    }
                } else {
                    for (i in Chat.ignoredUsers.indices.reversed()) {
                        if (Chat.ignoredUsers[i].chatId == theirChatId) {
                            AppUtils.log(
                                "Ignore B: " + "Removing " + i + " (" + Chat.ignoredUsers[i].name
                                    + " because their chat id was " + Chat.ignoredUsers[i].chatId
                                    + " and we are removing " + theirChatId
                            )
                            Chat.ignoredUsers.removeAt(i)
                        }
                    }
                }
                (context as Activity).runOnUiThread {
                    // Posted after the worker-thread removal, so finishUnignore runs on a list
                    // that no longer holds this user's matching entries.
                    finishUnignore(
                        chat,
                        context,
                        theirUsername,
                        theirChatId,
                        deviceId
                    )
                }
            }
        } catch (ioe: IOException) {
            // A network failure is printed to stderr and shown as the unignore error.
            System.err.println(ioe)
            (context as Activity).runOnUiThread { showUnignoreError(context) }
        }
    }
}
