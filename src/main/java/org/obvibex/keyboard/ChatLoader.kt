/*
 * Turns a flat list of chat strings into comment rows inside a layout, as a Runnable that clears
 * the layout and rebuilds it. The list's size picks the mode. Up to one entry shows a fixed
 * empty-chart message, exactly two shows the second entry as text, and anything longer is read as
 * ten-field message records. Every row is built by ChartPanel.addCommentRow with the panel,
 * activity and ChartArgs given at construction. Because run removes and adds views, it has to
 * execute on the UI thread.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.widget.LinearLayout
import app.popup.AppUtils
import org.obvibex.keyboardfree.R

class ChatLoader(
    private val chatcontent: List<String>,
    private val layout: LinearLayout,
    private val panel: ChartPanel,
    private val activity: Activity,
    private val args: ChartPanel.ChartArgs
) : Runnable {

    override fun run() {

        // A size of 1 also lands here, so a lone entry is never displayed; the row gets null args
        // and -1 placeholders instead of message data.
        if (chatcontent.isEmpty() || chatcontent.size == 1) {
            layout.removeAllViews()

            val message = activity.getString(R.string.ChatEmptyCharts)

            // Show empty state
            ChartPanel.addCommentRow(
                panel, activity, layout, null,
                "",
                "",
                "",
                "", "",
                "", 0, 0, message,
                0, 0, -1, 0, 0, -1
            )
        }
        else if (chatcontent.size == 2)
        {
            // With two entries the first one is not read and the second becomes the row's text.
            val errorText = chatcontent[1]
            layout.removeAllViews()
            ChartPanel.addCommentRow(
                panel, activity, layout, null,
                "",
                "",
                "",
                "", "",
                "", 0, 0, errorText,
                0, 0, -1, 0, 0, -1
            )

        }
        else
        {
            // lineNumber is a progress marker, not a source line; the catch block logs it to show
            // which field was being parsed when toLong or toInt failed.
            var lineNumber = 0L
            try {

                var previousDate = ""
                var previousTime = ""
                // The layout is cleared before parsing starts, so on a parse failure the rows
                // added so far stay and the remaining records are dropped.
                layout.removeAllViews()

                var cntHidden = 0
                var lastCount = 0L
                // Only complete records are read: with 25 entries, records start at 0 and 10, and
                // i = 20 stops the loop because 29 is not below 25, so the last five entries are
                // ignored.
                var i = 0;
                // Each message takes ten entries: id, date, time, user, message,
                // chat id, days played, likes, deleted flag and chat color
                while (i + 9 < chatcontent.size)
                {
                    lineNumber = 1L
                    val messageid = chatcontent[i].toLong()

                    if (lastCount == 0L)
                    {
                        lastCount = messageid
                    }
                    // Only the first record's id is stored as the chat's last message id.
                    if (i == 0)
                    {
                        Chat.setLastMessageId(messageid)
                        AppUtils.log("Private chat: Set Last Message ID to " + Chat.getLastMessageId())
                    }

                    lineNumber = 2L
                    val date = chatcontent[i + 1]
                    lineNumber = 3L
                    val time = chatcontent[i + 2]
                    lineNumber = 4L
                    val user = chatcontent[i + 3]
                    lineNumber = 5L

                    val message = chatcontent[i + 4]
                    lineNumber = 6L

                    val theirchatid = chatcontent[i + 5].toInt()
                    lineNumber = 9L

                    val daysplayed = chatcontent[i + 6].toInt()
                    val likes = chatcontent[i + 7].toInt()
                    // For the first record the previous date and time equal its own; later they
                    // hold the prior record's values, deleted records included, since both are
                    // updated at the end of every pass.
                    if (i == 0) {
                        previousTime = time
                        previousDate = date
                    }
                    val deleted = chatcontent[i + 8].toInt()
                    val chatcolor = chatcontent[i + 9].toInt()

                    // Deleted messages are counted and shown once before the next visible message
                    if (deleted > 0) {
                        cntHidden++
                    } else {
                        // A visible message after deleted ones first gets an extra row carrying
                        // the hidden count, then cntHidden is reset so its own row is passed 0.
                        // For deleted flags 0,1,1,0 the fourth record yields a row with count 2
                        // and then its normal row; deleted records at the end of the list produce
                        // no row.
                        if (cntHidden > 0) {
                            ChartPanel.addCommentRow(
                                panel,
                                activity, layout, args, date, previousDate, time, previousTime, user, "", theirchatid,
                                args.authorChatId, message,
                                messageid, daysplayed, likes, args.cover, cntHidden, chatcolor
                            )
                            cntHidden = 0
                        }
                        ChartPanel.addCommentRow(
                            panel,
                            activity, layout, args, date, previousDate, time, previousTime, user, "", theirchatid,
                            args.authorChatId, message,
                            messageid, daysplayed, likes, args.cover, cntHidden, chatcolor
                        )
                    }


                    i += 10
                    previousDate = date
                    previousTime = time
                    lineNumber = 9L
                }
            } catch (ex: Exception) {
                AppUtils.log("Error in Chat in Line " + lineNumber + ":" + ex.message)
            }
        }

    }
}
