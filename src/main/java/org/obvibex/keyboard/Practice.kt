package org.obvibex.keyboard

/**
 * Play statistics shown with the rank: likes is the player's total likes, which ChartPanel keeps
 * from the achievements sync.
 */
object Practice {
    /**
     * Read on every access, so it follows ChartPanel's current value.
     */
    val likes: Int get() = ChartPanel.songLikes
}
