/*
 * Shows seek bar progress in red and makes the referenced button visible. The volume is stored
 * through a shared float reference as progress divided by 100. The Ref holders let the code that
 * built this listener read the new volume and share the button.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class VolumeSeekListener(
    private val t: TextView,
    private val volume: Ref.FloatRef,
    private val b: Ref.ObjectRef<Button>
) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        t.setText("" + progress)
        // Example: progress 75 gives 75 × 1f / 100 = 0.75; the 1f forces float division so the
        // fraction is not truncated to 0.
        volume.element = progress * 1f / 100
        t.setTextColor(Color.rgb(200, 0, 0))
        // b.element is read on every change, so whichever button the reference holds at that
        // moment is shown.
        b.element.setVisibility(View.VISIBLE)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
    }
}
