/*
 * Asks the server whether a friend request to another chat id may be sent, and if so lets the user
 * write a short note first. run posts the same credentials as the other friend calls plus both
 * user names, then switches to the UI thread. A reply of exactly "1" opens a compose dialog,
 * exactly "-1" reports an existing request, and other replies or exceptions end in an information
 * dialog. The note is sent only when the user taps the dialog's send button, which hands the
 * cleaned text to Chat.sendFriendRequest.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.text.InputFilter
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import app.popup.AppUtils
import app.popup.CountryHelper
import app.popup.PopupDialog
import app.ads.MultipartUtility
import org.obvibex.keyboardfree.R

class FriendRequestCheck(private val friendId: Long, private val friendName: String, private val context: Context, private val closeList: ArrayList<Runnable>): Thread() {

    /**
     * Branches on the reply list. A one-element "1" or "-1" is matched through toString. A reply
     * of two or more elements shows its second one. A single unrecognised element or an empty list
     * falls to the generic error text.
     */
    private fun showFriendRequestResponse(response: List<String>, context: Context, closeList: ArrayList<Runnable>, theirName: String, friendId: Long) {
        AppUtils.log("Response: $response")
        if (response.toString() == "[1]") {
            // The field is built before the dialog so the send callback can read whatever the user
            // has typed by the time it fires. It starts as "Hi!" and accepts one line of at most
            // 70 characters.
            val t = EditText(context)
            t.setText("Hi!")
            t.setSingleLine()
            t.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(70))
            val s = Keyboard.settings
            val d = PopupDialog(context, closeList, "<b>Friend request to '" + theirName + "'</b>", s.getResourceString(R.string.Cancel), Runnable { doNothing() }, "\u2709 Send request",
                    Runnable { submitFriendRequestMessage(context, closeList, friendId, theirName, t) }
            )
            d.addIcon(context, R.drawable.mailfriends, s.scale(30f).toInt(), s.scale(33f).toInt())
            val layout = LinearLayout(context)
            // The label and the field go into a new LinearLayout that is appended to the dialog's
            // text area.
            d.textLayout.addView(layout)
            layout.addView(s.createLabel(context, "Your message:"))
            layout.addView(t, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        } else if (response.toString() == "[-1]") {
            val s = Keyboard.settings
            val d = PopupDialog(context, closeList, s.getResourceString(R.string.FriendRequestAlready), s.getResourceString(R.string.OK))
            d.addIcon(context, R.drawable.info, s.scale(20f).toInt(), s.scale(23f).toInt())
        } else if (response.size >= 2) {
            val s = Keyboard.settings
            val d = PopupDialog(context, closeList, response[1], s.getResourceString(R.string.OK))
            d.addIcon(context, R.drawable.info, s.scale(20f).toInt(), s.scale(23f).toInt())
        } else {
            val s = Keyboard.settings
            val d = PopupDialog(context, closeList, s.getResourceString(R.string.ErrorFriendRequestU), s.getResourceString(R.string.OK))
            d.addIcon(context, R.drawable.info, s.scale(20f).toInt(), s.scale(23f).toInt())
        }
    }

    /**
     * Strips leading and trailing characters at or below a space, then collapses each run of
     * whitespace to one space, so "  Hi   there " is sent as "Hi there". An all-blank field is
     * sent as an empty string.
     */
    private fun submitFriendRequestMessage(context: Context, closeList: ArrayList<Runnable>, friendId: Long, theirName: String, t: EditText) {
        Chat.sendFriendRequest(context, closeList, friendId, theirName, t.text.toString().trim { it <= ' ' }.replace("\\s+".toRegex(), " "))
    }

    private fun showFriendRequestError(context: Context, closeList: ArrayList<Runnable>, e: Exception) {
        val s = Keyboard.settings
        val d = PopupDialog(context, closeList, s.getResourceString(R.string.ErrorFriendRequestI), s.getResourceString(R.string.OK))
        d.addIcon(context, R.drawable.info, s.scale(20f).toInt(), s.scale(23f).toInt())
        AppUtils.log(e.message)
    }

    /**
     * Empty callback for the cancel button, which has no action of its own.
     */
    private fun doNothing() {

    }

    override fun run() {
        try {
            val multipart = MultipartUtility("https://server.example/keyboard/friendcheck153326123.php", "UTF-8")
            multipart.addHeaderField("User-Agent", "Music Keyboard")
            val s = Keyboard.settings
            multipart.addFormField("user", s.getDeviceSerial())
            multipart.addFormField("cid", s.getChatId().toString())
            multipart.addFormField("cid2", friendId.toString())
            multipart.addFormField("pw", LoginDialog.hashPassword(s.getUsername(), s.getPassword()))
            multipart.addFormField("npw", LoginDialog.hashPasswordWithId(s.getChatId(), s.getPassword()))
            multipart.addFormField("name", s.getUsername())
            multipart.addFormField("name2", friendName.toString())
            multipart.addFormField("ver", "306")
            multipart.addFormField("lang", CountryHelper.detectCountry(context))
            multipart.addFormField("ns", s.getKeyPresses().toString())
            val response = multipart.finish()
            val act = context as Activity
            act.runOnUiThread { showFriendRequestResponse(response, context, closeList, friendName, friendId) }
        } catch (e: Exception) {
            val act = context as Activity
            act.runOnUiThread { showFriendRequestError(context, closeList, e) }
        }
    }

}
