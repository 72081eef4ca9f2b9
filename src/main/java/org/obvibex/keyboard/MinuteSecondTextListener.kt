/*
 * Treats seek bar progress as milliseconds. Each change sets the widget's duration and writes the
 * value into the text view as minutes and two-digit seconds.
 */
package org.obvibex.keyboard

import android.widget.SeekBar
import android.widget.TextView

class MinuteSecondTextListener(private val t: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
        val minutes = value/60000
        KeyboardWidget.setDurationMillis(value)
        // Example: 75000 ms gives minutes 1 and seconds 75 − 60 = 15, shown as 1:15 min with no
        // padding.
        val seconds = value/1000-minutes*60
        val sec0: String

        if (seconds < 10) {
            sec0 = "0"
        } else {
            sec0 = ""
        }

        t.text = "$minutes:$sec0$seconds min"
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {

    }
}
