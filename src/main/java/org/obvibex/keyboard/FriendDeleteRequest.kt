/*
 * Removes a friend on a background thread. run posts the device serial, both chat ids, two
 * password hashes, the version, the country and the key-press count as a multipart form, then
 * switches to the UI thread to show the outcome. A reply holding exactly one "1" counts as
 * success, any other non-empty reply is shown as the server sent it, and an empty reply or a
 * thrown exception gets a fixed error dialog. The context must be an Activity, because both paths
 * cast it to reach runOnUiThread.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import app.popup.AppUtils
import app.popup.CountryHelper
import app.popup.PopupDialog
import app.ads.MultipartUtility
import org.obvibex.keyboardfree.R

class FriendDeleteRequest(private val friendId: Long, private val context: Context, private val closeAfter: Boolean, private val closeList: ArrayList<Runnable>, private val chat: Chat?): Thread() {

    /**
     * Runs on the UI thread with the strings returned by the server. Comparing the list's toString
     * with "[1]" matches only a one-element list holding "1"; a reply of "1" followed by more
     * lines falls through to the next branch and shows "1" as its message.
     */
    private fun showFriendDeleteResponse(response: List<String>, closeAfter: Boolean, fid: Long, context: Context, closeList: ArrayList<Runnable>, chat: Chat?) {
        AppUtils.log("Response: $response")
        if (response.toString() == "[1]") {
            // When closeAfter is true, the local friend list is left alone and no success dialog
            // appears, but the chat is still refreshed below.
            if (!closeAfter) {
                for (s in Chat.friends!!) {
                    if (s.getChatId() == fid) {
                        Chat.friends!!.remove(s)
                        AppUtils.log("Friends: removed it!")
                        // Stopping right after the removal keeps the for-each loop from advancing
                        // over the changed list, and it removes only the first entry with a
                        // matching chat id.
                        break
                    }
                }
                var s = Keyboard.settings
                val d = PopupDialog(context, closeList, s.getResourceString(R.string.FriendDeleteSuccess), s.getResourceString(R.string.OK))
                d.addIcon(context, R.drawable.haken, s.scale(20f).toInt(), s.scale(23f).toInt())
            }
            // chat may be null, and then no refresh happens.
            chat?.refreshFriends(null)
        } else if (!response.isEmpty()) {
            val s = Keyboard.settings
            val d = PopupDialog(context, closeList, response[0], s.getResourceString(R.string.OK))
            d.addIcon(context, R.drawable.info, s.scale(20f).toInt(), s.scale(23f).toInt())
        } else {
            val s = Keyboard.settings
            val d = PopupDialog(context, closeList, s.getResourceString(R.string.ErrorFriendDeleteU), s.getResourceString(R.string.OK))
            d.addIcon(context, R.drawable.info, s.scale(20f).toInt(), s.scale(23f).toInt())
        }
    }

    /**
     * Shown when the request itself throws. The exception message goes only to the log and is
     * never shown to the user.
     */
    private fun showFriendDeleteError(context: Context, closeList: ArrayList<Runnable>, e: Exception) {
        val s = Keyboard.settings
        val d = PopupDialog(context, closeList, s.getResourceString(R.string.ErrorFriendDeleteI), s.getResourceString(R.string.OK))
        d.addIcon(context, R.drawable.info, s.scale(20f).toInt(), s.scale(23f).toInt())
        AppUtils.log(e.message)
    }

    /**
     * The request sends both password hash variants and the key-press count; every failure is reported
     * in a dialog on the UI thread.
     */
    override fun run() {
        try {
            val multipart = MultipartUtility("https://server.example/keyboard/frienddelete153326123.php", "UTF-8")
            multipart.addHeaderField("User-Agent", "Music Keyboard")
            val s = Keyboard.settings
            multipart.addFormField("user", s.getDeviceSerial())
            multipart.addFormField("cid", s.getChatId().toString())
            multipart.addFormField("cid2", friendId.toString())
            multipart.addFormField("pw", LoginDialog.hashPassword(s.getUsername(), s.getPassword()))
            multipart.addFormField("npw", LoginDialog.hashPasswordWithId(s.getChatId(), s.getPassword()))
            multipart.addFormField("ver", "306")
            multipart.addFormField("lang", CountryHelper.detectCountry(context))
            multipart.addFormField("ns", s.getKeyPresses().toString())
            // finish sends the form and returns the reply as a list of strings, which
            // showFriendDeleteResponse inspects.
            val response = multipart.finish()
            val act = context as Activity
            act.runOnUiThread { showFriendDeleteResponse(response, closeAfter, friendId, context, closeList, chat) }
        } catch (e: Exception) {
            val act = context as Activity
            act.runOnUiThread { showFriendDeleteError(context, closeList, e) }
        }
    }

}
