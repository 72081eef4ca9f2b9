/*
 * Seek bar listener that treats progress as milliseconds. Each change stores the value as the
 * widget's duration and shows it as minutes with zero-padded seconds.
 */
package org.obvibex.keyboard

import android.widget.SeekBar
import android.widget.TextView

class MinuteSecondLabelListener(private val t: TextView) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) {
        val minutes = value/60000
        KeyboardWidget.setDurationMillis(value)
        // Example: 65000 ms gives minutes 1 and seconds 65 − 60 = 5, shown as 1:05 min.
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
