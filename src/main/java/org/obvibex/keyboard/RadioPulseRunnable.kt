/*
 * If the chart task is playing, runs one pulse on RoomManager.radio: 50 ms scaling up to 1.02
 * wide, 50 ms back down, then a 250 ms hold, looped by RadioPulseListener. Otherwise it counts an
 * attempt in eventMode and reposts itself after 500 ms.
 */
package org.obvibex.keyboard

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Handler
import android.view.View
import app.popup.AppUtils

internal class RadioPulseRunnable(private val handler: Handler) : Runnable {
    override fun run() {
        val roomManager = RoomManager
        AppUtils.log("Radio: Trying animate with " + RoomManager.chartTask!!.isPlaying)

        if (roomManager.chartTask!!.isPlaying) {
            val anim1 = ObjectAnimator.ofFloat(RoomManager.radio, View.SCALE_X, 1.0f, 1.02f).setDuration(50)
            val anim2 = ObjectAnimator.ofFloat(RoomManager.radio, View.SCALE_X, 1.02f, 1.0f).setDuration(50)
            val anim3 = ObjectAnimator.ofFloat(RoomManager.radio, View.SCALE_X, 1.0f, 1.0f).setDuration(250)
            val set = AnimatorSet()
            set.playSequentially(anim1, anim2, anim3)
            set.start()
            // The listener is added after start(), but it still fires when this set ends.
            set.addListener(RadioPulseListener(set))
        } else {
            // Starting from 0, there are ten reposts; the eleventh failed check raises the count
            // to 11 and stops.
            ++roomManager.eventMode
            if (roomManager.eventMode <= 10) {
                // retry a limited number of times until playback starts
                handler.postDelayed(this, 500)
            }
        }
    }
}
