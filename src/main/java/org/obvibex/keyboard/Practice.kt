package org.obvibex.keyboard

/**
 * Play statistics shown with the rank: fsp.volume is the player's total likes, which ChartPanel
 * keeps from the achievements sync.
 */
object Practice {
    object fsp {
        val volume: Int get() = ChartPanel.getVolume()
    }
}
