/*
 * Sends a friend request with a message on a background thread and reports the server's answer in
 * a dialog. run posts the credentials, both names and the message as form fields, then switches to
 * the UI thread. There showFriendRequestResult picks a dialog from the reply, and
 * showFriendRequestError covers thrown exceptions. As with the other friend calls, the context
 * must be an Activity for either path to reach runOnUiThread.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import app.popup.AppUtils
import app.popup.CountryHelper
import app.popup.PopupDialog
import app.ads.MultipartUtility
import org.obvibex.keyboardfree.R

class FriendRequestSender(private val friendId: Long, private val friendName: String?, private val message: String?, private val context: Context, private val closeList: ArrayList<Runnable>): Thread() {

    /**
     * friendId is used only in the log line. Any non-empty reply other than exactly "1" or "-1"
     * shows its first element. So a two-element reply displays the first element here, whereas the
     * check step shows the second.
     */
    private fun showFriendRequestResult(friendId: Long, response: List<String>, context: Context, closeList: ArrayList<Runnable>) {
        val s = Keyboard.settings
        val mcid = s.getChatId()
        AppUtils.log("Response of friend request $mcid,$friendId was: $response")
        if (response.toString() == "[1]") {
            // Only the success dialog passes an explicit no-op callback for its button; the other
            // dialogs use the shorter constructor.
            val d = PopupDialog(context, closeList, s.getResourceString(R.string.FriendRequestSuccess), s.getResourceString(R.string.OK),
                    Runnable { doNothing() })
            d.addIcon(context, R.drawable.haken, s.scale(20f).toInt(), s.scale(23f).toInt())
        } else if (response.toString() == "[-1]") {
            val d = PopupDialog(context, closeList, s.getResourceString(R.string.FriendRequestAlready), s.getResourceString(R.string.OK))
            d.addIcon(context, R.drawable.info, s.scale(20f).toInt(), s.scale(23f).toInt())
        } else if (!response.isEmpty()) {
            val d = PopupDialog(context, closeList, response[0], s.getResourceString(R.string.OK))
            d.addIcon(context, R.drawable.info, s.scale(20f).toInt(), s.scale(23f).toInt())
        } else {
            val d = PopupDialog(context, closeList, s.getResourceString(R.string.ErrorFriendRequestU), s.getResourceString(R.string.OK))
            d.addIcon(context, R.drawable.info, s.scale(20f).toInt(), s.scale(23f).toInt())
        }
    }

    /**
     * Exceptions thrown while building or sending the form end up here. The user sees a fixed
     * error, and the exception message is only logged.
     */
    private fun showFriendRequestError(context: Context, closeList: ArrayList<Runnable>, e: Exception) {
        val s = Keyboard.settings
        val d = PopupDialog(context, closeList, s.getResourceString(R.string.ErrorFriendRequestI), s.getResourceString(R.string.OK))
        d.addIcon(context, R.drawable.info, s.scale(20f).toInt(), s.scale(23f).toInt())
        AppUtils.log(e.message)
    }

    private fun doNothing() {

    }

    override fun run() {
        try {
            val multipart = MultipartUtility("https://server.example/keyboard/friendrequest153326123.php", "UTF-8")
            multipart.addHeaderField("User-Agent", "Music Keyboard")
            val s = Keyboard.settings
            multipart.addFormField("user", s.getDeviceSerial())
            multipart.addFormField("cid", s.getChatId().toString())
            multipart.addFormField("cid2", friendId.toString())
            multipart.addFormField("pw", LoginDialog.hashPassword(s.getUsername(), s.getPassword()))
            multipart.addFormField("npw", LoginDialog.hashPasswordWithId(s.getChatId(), s.getPassword()))
            multipart.addFormField("name", s.getUsername())
            // friendName is nullable. Kotlin's toString on a null value yields the text "null", so
            // that text would be posted as name2.
            multipart.addFormField("name2", friendName.toString())
            multipart.addFormField("msg", message)
            multipart.addFormField("ver", "306")
            multipart.addFormField("lang", CountryHelper.detectCountry(context))
            multipart.addFormField("ns", s.getKeyPresses().toString())
            val response = multipart.finish()
            val act = context as Activity
            act.runOnUiThread { showFriendRequestResult(friendId, response, context, closeList) }
        } catch (e: Exception) {
            val act = context as Activity
            act.runOnUiThread { showFriendRequestError(context, closeList, e) }
        }
    }

}
