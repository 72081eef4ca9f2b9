/*
 * Loads friend data on a background thread, then rebuilds RoomManager.likeViews on the UI thread,
 * creating one envelope icon for each unit of Chat.envelopes. The rebuild holds
 * RoomManager.syncLock, so other code that locks it does not see the list halfway through the
 * rebuild.
 */
package org.obvibex.keyboard

import android.view.View
import android.view.ViewGroup
import app.popup.AppUtils
import java.io.IOException
import org.obvibex.keyboardfree.R

internal class FriendsLoadThread : Thread() {
    override fun run() {
        try {
            Chat.loadFriends(false, false)

            Keyboard.getActivity().runOnUiThread { refreshLikeViews() }
        } catch (ioex: IOException) {
        } catch (nfe: NumberFormatException) {
            AppUtils.log("Error reading friends: " + nfe.message)
        }
    }

    private fun refreshLikeViews() {
        synchronized(RoomManager.syncLock) {
            val listViews = RoomManager.likeViews

            // Old views are detached from their parents before the list is cleared, so no stale
            // icons stay on screen.
            for (v in listViews) {
                if (v.parent != null) {
                    (v.parent as ViewGroup).removeView(v)
                }
            }
            listViews.clear()
            val isReducedMotion = Keyboard.isReducedMotion

            // With reduced motion, the icons shift 300 pixels right, so x is 1600 ± 20 instead of
            // 1300 ± 20.
            val xOffset = if (isReducedMotion) 300 else 0

            if (Chat.envelopes > 0) {
                // One icon per envelope; each is 10 pixels higher, e.g. i=2 gives y=1070,
                // with x jittered by up to 20 either way.
                for (i in 0..Chat.envelopes - 1) {
                    listViews.add(
                        RoomManager.createObjectView(
                            RoomManager,
                            R.drawable.brief,
                            1300 + xOffset + (Math.random() * 40 - 20).toInt(),
                            1090 - i * 10,
                            123 * 2,
                            62 * 2,
                            Runnable { RoomManager.openChat() },
                            false,
                            false
                        )
                    )
                    // This always holds right after add; it makes the icon just added visible.
                    if (listViews.size - 1 >= 0) {
                        listViews[listViews.size - 1].visibility = View.VISIBLE
                    }
                }
            } else {
                // With no envelopes, the list stays empty and the current animator reference is
                // dropped.
                if (RoomManager.currentAnimator != null) {
                    RoomManager.currentAnimator = null
                }
            }
        }
    }
}
