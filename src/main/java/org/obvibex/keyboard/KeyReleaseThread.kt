/*
 * Background thread that reflects playback on the keyboard widget. While recorder.playing is true,
 * it takes played events from the queue. PLAY events mark keys as stuck, and STOP or RELEASE
 * events free them, with a redraw request after each poll. Only events whose channel modulo 1000
 * is below 100 touch keys. When playback ends, it frees every key and redraws once more.
 */
package org.obvibex.keyboard

import app.popup.AppUtils
import java.util.concurrent.TimeUnit

internal class KeyReleaseThread(
    private val recorder: EventRecorder,
    private val widget: KeyboardWidget,
) : Thread() {
    override fun run() {
        while (recorder.playing.get()) {
            try {
                // The 100 ms timeout lets the loop recheck the playing flag when no events arrive;
                // a timeout returns null and the event is skipped.
                val playedevent = recorder.played.poll(100, TimeUnit.MILLISECONDS)
                if (playedevent != null) {
                    if (playedevent.type == SoundThread.JobType.PLAY) {
                        // Channel filter example: channel 1050 gives 50 and qualifies, while 1200
                        // gives 200 and is ignored. PLAY also needs a positive channel, so channel
                        // 0 can be released but never marked.
                        if (playedevent.channel > 0 && AppUtils.positiveModulo(playedevent.channel, 1000) < 100) {
                            widget.markKeyStuck(playedevent.pitchValue.toInt() + Keyboard.settings.keyOffset)
                        }
                    }
                    if (playedevent.type == SoundThread.JobType.STOP ||
                        playedevent.type == SoundThread.JobType.RELEASE
                    ) {
                        if (AppUtils.positiveModulo(playedevent.channel, 1000) < 100) {
                            // Recordings of format version 7 or lower free all keys on any
                            // qualifying stop. Newer ones free only the event's pitch shifted by
                            // keyOffset.
                            if (recorder.formatVersion <= 7) {
                                AppUtils.log("OLD with version" + recorder.formatVersion)
                                for (i in 0..Keyboard.settings.lastKey) {
                                    widget.releaseKey(i)
                                }
                            }
                            if (recorder.formatVersion > 7) {
                                AppUtils.log("RELEASING " + playedevent.pitchValue)
                                widget.releaseKey(playedevent.pitchValue.toInt() + Keyboard.settings.keyOffset)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
            }
            widget.postInvalidate()
        }

        // Once playback ends, every key from 0 through lastKey inclusive is released, so none
        // stay marked.
        for (i in 0..(Keyboard.settings.lastKey)) {
            widget.releaseKey(i)
        }

        AppUtils.log("Releasing all keys")
        widget.postInvalidate()
    }
}
