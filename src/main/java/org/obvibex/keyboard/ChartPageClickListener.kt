package org.obvibex.keyboard

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class ChartPageClickListener(
    private val panel: ChartPanel,
    private val label: TextView,
    private val layout: LinearLayout,
    private val offset: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Each click asks for the next block of chat, 50 entries past this listener's offset.
        ChartPanel.loadMoreChat(panel, label, layout, offset + 50)
    }
}
