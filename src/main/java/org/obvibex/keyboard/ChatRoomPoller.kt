package org.obvibex.keyboard

import android.app.Activity
import android.os.Handler
import android.view.View
import app.popup.AppUtils

/**
 * Polls chat state, toggling the waving views and rescheduling itself with a growing delay.
 */
internal class ChatRoomPoller(private val chathandler: Handler) : Runnable {
    override fun run() {
        val rm = RoomManager
        if (!rm.paused) {
            AppUtils.log("Room: Checking Chat")

            Chat.startTask(Runnable {
                val fa: Activity = Keyboard.getActivity() as Activity

                fa.runOnUiThread(Runnable {
                    // When the active chat is not the current room, alternates the two waving
                    // views on each poll.
                    if (Chat.newestWorldMessageId != Keyboard.getCurrentRoomId()) {
                        if (RoomManager.rank == 0) {
                            RoomManager.waving1View!!.setVisibility(View.VISIBLE)
                            RoomManager.waving2View!!.setVisibility(View.GONE)
                        } else {
                            RoomManager.waving2View!!.setVisibility(View.VISIBLE)
                            RoomManager.waving1View!!.setVisibility(View.GONE)
                        }
                        RoomManager.rank = 1 - RoomManager.rank
                    }

                    AppUtils.log("Room: Trying again in " + RoomManager.chatCooldown)
                    val rm = RoomManager
                    // Delay grows by 20% per poll, e.g. 1000 ms becomes 1200 ms, and may pass
                    // maxCooldown once; a delay below 5 never grows because truncation keeps it
                    // the same.
                    if (rm.chatCooldown < rm.maxCooldown) {
                        rm.chatCooldown = (rm.chatCooldown * 1.2f).toInt()
                    }

                    chathandler.postDelayed(this@ChatRoomPoller, rm.chatCooldown.toLong())
                })
            })
        } else {
            // When paused is set, one poll is skipped, the flag is cleared, and nothing is
            // rescheduled.
            rm.paused = false
        }
    }
}
