/*
 * Runnable that unregisters itself from Chat.removeChatTasks, then removes its view from parent.
 */
package org.obvibex.keyboard

import android.view.ViewGroup
import android.widget.RelativeLayout

internal class RemoveViewTask(private val parent: ViewGroup, private val view: RelativeLayout) : Runnable {
    override fun run() {
        Chat.removeChatTasks.remove(this)
        parent.removeView(view)
    }
}
