/*
 * Builds the highscore table on the UI thread from the flat field list returned by the highscore
 * request. It hides the loading view and, for a non-empty list, replaces rowsLayout's children
 * with a five-column grid. The grid has a grey header row, then one row per five-field entry, with
 * the user's own entry highlighted. Below it come a line that may hold a button for more entries
 * and a footer line with the user's rank or a hint. A non-numeric field stops building there,
 * keeping the views already added; an empty list leaves the old rows in place.
 */
package org.obvibex.keyboard

import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.popup.AppUtils
import app.popup.CountryHelper
import org.obvibex.keyboardfree.R

/**
 * rows is read as five fields per entry (a numeric key, a country code, a username, likes and abo)
 * followed by two trailing fields; count is the number of entries requested.
 */
class HighscoreRowsUpdater(private val loadingView: TextView, private val rows: List<String>,
    private val rowsLayout: LinearLayout, private val chart: ChartPanel, private val count: Int) : Runnable {
    override fun run() {
        try {
            loadingView.visibility = View.GONE
            AppUtils.log("Chatcontent was " + rows.size)
            if (rows.size > 0) {
                // Removing all views first makes each run replace the previous table and buttons
                // instead of appending below them.
                rowsLayout.removeAllViews()
                val grid = GridLayout(chart.context)
                rowsLayout.addView(grid, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                rowsLayout.gravity = Gravity.CENTER
                // GridLayout fills five cells per row before wrapping, so the header and every
                // entry must add exactly five children or later rows shift columns.
                grid.columnCount = 5
                var layoutParams = GridLayout.LayoutParams()
                layoutParams.setGravity(Gravity.FILL)
                val keyboard = Keyboard.instance
                var textView: TextView = keyboard.createSizedTextView(chart.context, "#", 6.01)
                textView.setBackgroundColor(Color.rgb(180, 180, 180))
                grid.addView(textView, layoutParams)
                textView.setPadding(keyboard.dpToPx(8f), 0, 0, 0)
                layoutParams = GridLayout.LayoutParams()
                layoutParams.setGravity(Gravity.FILL)
                // This header is empty because its column holds the flag icons.
                textView = keyboard.createSizedTextView(chart.context, "", 6.01)
                textView.setBackgroundColor(Color.rgb(180, 180, 180))
                grid.addView(textView, layoutParams)
                layoutParams = GridLayout.LayoutParams()
                layoutParams.setGravity(Gravity.FILL)
                textView = keyboard.createSizedTextView(chart.context, keyboard.getResourceString(R.string.Name), 6.01)
                textView.setBackgroundColor(Color.rgb(180, 180, 180))
                grid.addView(textView, layoutParams)
                layoutParams = GridLayout.LayoutParams()
                layoutParams.setGravity(Gravity.FILL)
                textView = keyboard.createSizedTextView(
                    chart.context,
                    keyboard.getResourceString(R.string.Likes),
                    6.01
                )
                textView.setBackgroundColor(Color.rgb(180, 180, 180))
                textView.setPadding(keyboard.dpToPx(10f), 0, 0, 0)
                grid.addView(textView, layoutParams)
                layoutParams = GridLayout.LayoutParams()
                layoutParams.setGravity(Gravity.FILL)
                // The subscriber heading is shortened to its first five characters followed by a
                // period.
                textView = keyboard.createSizedTextView(
                    chart.context,
                    keyboard.getResourceString(R.string.Subscribers).substring(0, 5) + ".",
                    6.01
                )
                textView.setBackgroundColor(Color.rgb(180, 180, 180))
                textView.setPadding(keyboard.dpToPx(10f), 0, 0, 0)
                grid.addView(textView, layoutParams)
                // sel becomes true when any listed entry is the user's own, and it decides whether
                // the footer is filled.
                var sel = false
                // Five fields per entry; the two trailing fields hold the own rank and likes
                for (i in 0 until (rows.size - 2) / 5) {
                    // Example: with 12 fields, (12 - 2) / 5 = 2 entries; i = 1 reads rows[5] to
                    // rows[9], and rows[10] and rows[11] remain as the trailing pair.
                    AppUtils.log("Loading highscore $i")
                    var color = Color.argb(0, 0, 0, 0)
                    // The first field is parsed as Int and widened for comparison with
                    // keyboard.cacheTimestamp; a match turns this row from transparent to a partly
                    // transparent highlight.
                    if (rows[i * 5].toInt().toLong() == keyboard.cacheTimestamp) {
                        color = Color.argb(150, 255, 220, 180)
                        sel = true
                    }
                    layoutParams = GridLayout.LayoutParams()
                    layoutParams.setGravity(Gravity.FILL)
                    // The shown rank is the list position i + 1, not a server value, so entry i =
                    // 0 shows 1.
                    textView = keyboard.createSizedTextView(chart.context,
                        AppUtils.formatNumber((i + 1).toDouble()) + " ", 6.01
                    )
                    textView.setBackgroundColor(color)
                    grid.addView(textView, layoutParams)
                    textView.setPadding(keyboard.dpToPx(8f), 0, 0, 0)
                    val code = rows[i * 5 + 1]
                    val iconView = ImageView(chart.context)
                    // The second field is a country code that CountryHelper resolves to a flag
                    // drawable for the second column.
                    iconView.setImageResource(CountryHelper.findEntry(code).getFlagResource(chart.context))
                    iconView.setBackgroundColor(color)
                    val iconParams = LinearLayout.LayoutParams(
                        keyboard.dpToPxDouble(10.08f.toDouble()),
                        keyboard.dpToPxDouble(6.72f.toDouble())
                    )
                    iconParams.gravity = Gravity.FILL
                    grid.addView(iconView, iconParams)
                    val username = rows[i * 5 + 2]
                    var cell = LinearLayout(chart.context)
                    cell.setBackgroundColor(color)
                    cell.isClickable = true
                    // The listener captures username, code and i. On a click it parses the first
                    // field again and passes it to Chat.instance.buildProfileView, along with two
                    // new ChartPanels built from this chart's context, progress bar, widget and
                    // callbacks.
                    cell.setOnClickListener { v ->
                        val songsPanel = ChartPanel(chart.context, ChartPanel.getProgressBar(chart), chart.keyboardWidget, chart.callbacks, null, null)
                        val chatPanel = ChartPanel(chart.context, ChartPanel.getProgressBar(chart), chart.keyboardWidget, chart.callbacks, null, null)
                        val chat = Chat.instance
                        chat.buildProfileView(chart.context, chart.callbacks, username, -1, code, Keyboard.instance.languageTag, rows[i * 5].toInt(), -1, -1, null, songsPanel, chatPanel, 0, 0)
                    }
                    layoutParams = GridLayout.LayoutParams()
                    layoutParams.setGravity(Gravity.FILL)
                    grid.addView(cell, layoutParams)
                    cell.addView(keyboard.createSizedTextView(chart.context, username, 6.01))
                    cell = LinearLayout(chart.context)
                    layoutParams = GridLayout.LayoutParams()
                    layoutParams.setGravity(Gravity.FILL)
                    cell.setBackgroundColor(color)
                    grid.addView(cell, layoutParams)
                    val imageView = ImageView(chart.context)
                    imageView.setImageResource(R.drawable.thumbup)
                    cell.addView(
                        imageView,
                        LinearLayout.LayoutParams(keyboard.dpToPxDouble(6.0), keyboard.dpToPxDouble(6.0))
                    )
                    cell.setPadding(keyboard.dpToPx(7f), 0, 0, 0)
                    // The likes field is parsed as Int before formatting, so a non-numeric value
                    // ends the table here through the NumberFormatException catch.
                    cell.addView(keyboard.createSizedTextView(chart.context, AppUtils.formatNumber(rows[i * 5 + 3].toInt().toDouble()), 6.01).apply {
                        setPadding(keyboard.dpToPx(4f),0,keyboard.dpToPx(4f),0)
                    })
                    val abo = rows[i * 5 + 4].toInt()
                    cell = LinearLayout(chart.context)
                    cell.setBackgroundColor(color)
                    cell.setPadding(keyboard.dpToPx(7f), 0, 0, 0)
                    val aboView = ImageView(chart.context)
                    aboView.setImageResource(R.drawable.aboblack)
                    val textView2 = keyboard.createSizedTextView(chart.context, "" + AppUtils.formatNumber(abo.toDouble()), 6.01).apply {
                        setPadding(keyboard.dpToPx(4f),0,keyboard.dpToPx(4f),0)
                    }
                    // With abo 0 the icon and number are left out, but the empty cell is still
                    // added below, so the row keeps five cells.
                    if (abo > 0) {
                        cell.addView(aboView,
                            LinearLayout.LayoutParams(keyboard.dpToPxDouble(6.0), keyboard.dpToPxDouble(6.0))
                        )
                        cell.addView(textView2)
                    }
                    layoutParams = GridLayout.LayoutParams()
                    layoutParams.setGravity(Gravity.FILL)
                    grid.addView(cell, layoutParams)
                }
                // This line holds the optional button for more entries.
                var line = LinearLayout(chart.context)
                rowsLayout.addView(
                    line,
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                )
                // Offers the "more" button when the response holds at least count entries of five
                // fields: with count 10, 52 fields give 50 / 5 = 10 ≥ 10.
                if ((rows.size - 2) / 5 >= count) {
                    // The button shows the formatted 50 and the ChatMore text; its
                    // ChartPageClickListener receives the same chart, loading view, layout and
                    // count.
                    val button = Button(chart.context)
                    button.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        keyboard.dpToPxDouble(5.0).toFloat()
                    )
                    button.text =
                        AppUtils.formatNumber(50.0) + " " + keyboard.getResourceString(R.string.ChatMore) + "..."
                    button.setOnClickListener(
                        ChartPageClickListener(
                            chart,
                            loadingView,
                            rowsLayout,
                            count
                        )
                    )
                    button.setPadding(keyboard.dpToPx(100f), 0, keyboard.dpToPx(100f), 0)
                    line.addView(button)
                }
                // A second line, padded 10 dp above and below, holds the footer.
                line = LinearLayout(chart.context)
                rowsLayout.addView(
                    line,
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                )
                line.setPadding(0, keyboard.dpToPx(10f), 0, keyboard.dpToPx(10f))
                // The footer is filled only when the user's entry was not in the table; otherwise
                // this line stays empty.
                if (!sel) {
                    // The own rank is the first of the two trailing fields, however many entries
                    // precede them.
                    if (keyboard.cacheTimestamp > 0 && rows[rows.size - 2].toInt() > 0) {
                        // Example: with trailing fields 57 and 3, the text is the YourRank string,
                        // then ": 57 (3 ", the Likes string and ")".
                        line.addView(
                            keyboard.createSizedTextView(
                                chart.context,
                                keyboard.getResourceString(R.string.YourRank) + ": " + rows[rows.size - 2] + " (" + rows[rows.size - 1] + " " + keyboard.getResourceString(R.string.Likes) + ")", 6.01)
                        )
                    } else {
                        // The hint replaces the rank when cacheTimestamp is not positive or the
                        // rank field is 0 or below.
                        val hint = keyboard.createSizedTextView(
                            chart.context,
                            "Your need at least one song in the charts\n" + " and one like to participate.",
                            6.01
                        )
                        hint.gravity = Gravity.CENTER
                        line.addView(hint)
                    }
                }
            }
        } catch (nfe: NumberFormatException) {
            AppUtils.log("Number format exception: $nfe")
        }
    }
}
