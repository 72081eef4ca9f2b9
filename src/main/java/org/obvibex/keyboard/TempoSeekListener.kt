/*
 * Shows the seek bar progress as text and writes it directly into the recorder's loop tempo,
 * marking the studio changed. Events are redrawn only when the user stops dragging.
 */
package org.obvibex.keyboard

import android.widget.SeekBar
import android.widget.TextView

class TempoSeekListener(private val t: TextView, private val studio: Studio) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, x: Int, fromUser: Boolean) {
        t.setText("" + x)
        studio.getRecorder().loopTempo = x
        studio.setChanged(true)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        studio.redrawEvents(true)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

}
