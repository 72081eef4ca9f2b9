/*
 * Timer task that calls chat.refreshFriends(null) on each run.
 */
package org.obvibex.keyboard

import java.util.TimerTask

internal class ChatRefreshTask(private val chat: Chat) : TimerTask() {
    override fun run() {
        chat.refreshFriends(null)
    }
}
