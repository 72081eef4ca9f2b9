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
        if (!RoomManager.paused) {
            AppUtils.log("Room: Checking Chat")

            Chat.startTask(Runnable {
                val fa: Activity = Keyboard.getActivity()

                fa.runOnUiThread(Runnable {
                    // When the world room's newest message is not the one seen, alternates the two waving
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
                    // Delay grows by 20% per poll, e.g. 1000 ms becomes 1200 ms, and may pass
                    // maxCooldown once; a delay below 5 never grows because truncation keeps it
                    // the same.
                    if (RoomManager.chatCooldown < RoomManager.maxCooldown) {
                        RoomManager.chatCooldown = (RoomManager.chatCooldown * 1.2f).toInt()
                    }

                    chathandler.postDelayed(this@ChatRoomPoller, RoomManager.chatCooldown.toLong())
                })
            })
        } else {
            // When paused is set, one poll is skipped, the flag is cleared, and nothing is
            // rescheduled.
            RoomManager.paused = false
        }
    }
}
