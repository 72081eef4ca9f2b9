/*
 * Posts a friend-accept request as a multipart form on a background thread, carrying device,
 * credential and usage fields, then passes the response lines to the UI thread. handleResponse
 * treats a lone "1" line as success: it plays a sound, may start the update service, refreshes
 * friends and, on some devices, offers an autostart prompt. Any other non-empty reply is shown as
 * a message, while an empty reply or an exception shows a stock error dialog. Keyboard.instance
 * supplies credentials and display helpers throughout.
 */
package org.obvibex.keyboard

import app.popup.AppUtils
import app.popup.CountryHelper
import app.popup.PopupDialog
import app.popup.SoundManager
import app.ads.MultipartUtility
import org.obvibex.keyboardfree.R

class FriendAcceptTask(private val friendId: Long, private val chat: Chat) : Thread() {
    /**
     * The request only runs off the UI thread if the thread is started with start().
     */
    override fun run() {
        try {
            val multipart = MultipartUtility("https://keyboardapp.example/keyboard/friendaccept153326123.php", "UTF-8")
            multipart.addHeaderField("User-Agent", "Music Keyboard")
            val kb = Keyboard.instance
            multipart.addFormField("user", kb.getDeviceSerial())
            multipart.addFormField("cid", "" + kb.getCacheTimestamp())
            multipart.addFormField("cid2", "" + friendId)
            // Two hashes are sent: one combines username and password, the other combines the
            // cache timestamp and password.
            multipart.addFormField("pw", LoginDialog.hashPassword(kb.getUsername(), kb.getPassword()))
            multipart.addFormField("npw", LoginDialog.hashPasswordWithId(kb.getCacheTimestamp(), kb.getPassword()))
            multipart.addFormField("ver", "306")
            multipart.addFormField("lang", CountryHelper.detectCountry(chat))
            multipart.addFormField("ns", "" + kb.getKeyPresses())
            val response = multipart.finish()

            // Dialogs, sounds and view refreshes must run on the UI thread, so the result is
            // posted there.
            chat.runOnUiThread { handleResponse(response, chat) }
        } catch (e: Exception) {
            // Any failure while building or sending the request ends here instead of in
            // handleResponse.
            chat.runOnUiThread { showAcceptError(chat, e) }
        }
    }

    private fun handleResponse(list: List<String>, context: Chat) {
        AppUtils.log("Response: " + list)
        // "[1]" means the friend request was accepted
        if (list.toString() == "[1]") {
            // The counter is cleared first, so the wait below ends at once unless loadCount rises
            // again meanwhile.
            SoundManager.loadCount.set(0)
            val startWait: Long = AppUtils.elapsedRealtime()
            // wait up to 3 seconds for pending loads to finish
            while (SoundManager.loadCount.get() > 0 && AppUtils.elapsedRealtime() - startWait < 3000L);
            SoundManager.playSound(Chat.Companion.getLevelUpSoundId(chat))

            val kb = Keyboard.instance
            if (kb.isMessagesEnabled() || kb.isFriendsEnabled()) {
                Chat.Companion.startUpdateService(context)
            }

            chat.refreshFriends(null)

            if (AppUtils.isCustomRomDevice()) {
                // The !! throws if friends is null, and this code runs outside run()'s try block.
                val friends: ArrayList<Chat.FriendEntry> = Chat.friends!!
                // The autostart prompt appears only when the friends list is empty at this point.
                if (friends.size == 0) {
                    val dialog = PopupDialog(context, Chat.Companion.getPopupContainer(),
                        "<b>Allow autostart!</b><br>If you never want to miss a message from your friends you should allow the app to <b>autostart</b> when your phone boots up. Do you want to allow this now?",
                        "Yes",
                        { openAutostartSettings(context) },
                        "No",
                        { noAction() }
                    )
                    dialog.addIcon(context, R.drawable.mailfullfriends, 60, 60)
                }
            }
        } else if (list.size != 0) {
            val kb = Keyboard.instance
            val dialog = PopupDialog(context, Chat.Companion.getPopupContainer(),
                list[0],
                kb.getResourceString(R.string.OK)
            )
            dialog.addIcon(context, R.drawable.info, kb.dpToPx(20f), kb.dpToPx(23f))
        } else {
            val kb = Keyboard.instance
            val dialog = PopupDialog(context, Chat.Companion.getPopupContainer(),
                kb.getResourceString(R.string.ErrorFriendAcceptU),
                kb.getResourceString(R.string.OK)
            )
            dialog.addIcon(context, R.drawable.info, kb.dpToPx(20f), kb.dpToPx(23f))
        }
    }

    private fun openAutostartSettings(context: Chat) {
        AppUtils.openAutoStartSettings(context)
    }

    /**
     * Callback for the No button that takes no action.
     */
    private fun noAction() {}

    private fun showAcceptError(context: Chat, e: Exception) {
        val kb = Keyboard.instance
        val dialog = PopupDialog(context, Chat.Companion.getPopupContainer(),
            kb.getResourceString(R.string.ErrorFriendAcceptI),
            kb.getResourceString(R.string.OK)
        )
        dialog.addIcon(context, R.drawable.info, kb.dpToPx(20f), kb.dpToPx(23f))
        AppUtils.log(e.message)
    }
}
