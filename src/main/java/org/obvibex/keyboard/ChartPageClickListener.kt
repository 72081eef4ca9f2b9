package org.obvibex.keyboard

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

class ChartPageClickListener(
    private val panel: ChartPanel,
    private val label: TextView,
    private val layout: LinearLayout,
    private val count: Int
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Each click asks for the highscore with 50 entries more than this listener's count.
        ChartPanel.loadHighscore(panel, label, layout, count + 50)
    }
}
