/*
 * Sends a song rating to the server on a background thread and reflects the reply in the chart
 * panel. run posts device, login and rating fields as a multipart form, then branches on the first
 * entry of the reply. Every dialog and TextView change goes through runOnUiThread, so
 * panel.context has to be an Activity. Helpers in the companion recompute like and dislike counts
 * and the percentage from the views' current text, offer an app-rating popup at set like totals
 * and grant level points up to a daily limit. After any reply other than -1 or already, the open
 * song is reloaded and the chart list or previews are refreshed.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.graphics.Color
import android.os.Build
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.ads.MultipartUtility
import app.popup.AppUtils
import app.popup.CountryHelper
import app.popup.PopupDialog
import app.popup.SlideInPanel
import org.obvibex.keyboardfree.R
import kotlin.math.max

/**
 * rating is signed: a positive value adds to the likes view, a negative one to the dislikes view;
 * the three TextViews may be null, and the helpers skip any update that needs a missing one.
 */
class RatingSender(
    private val extra: String,
    private val panel: ChartPanel,
    private val id: Int,
    private val duration: Long,
    private val rating: Int,
    private val likes: TextView?,
    private val dislikes: TextView?,
    private val percent: TextView?
) : Thread() {

    override fun run() {
        try {
            AppUtils.log("Thread: Sending Rating..")
            val charset = "UTF-8"

            val myurl =
                "https://music-keyboard.example/keyboard/chartsrating1928443.php"

            val multipart = MultipartUtility(myurl, charset)

            multipart.addHeaderField("User-Agent", "Music Keyboard")
            multipart.addHeaderField("Test-Header", "Header-Value")
            // Keyboard.instance is read here, on the background thread, for account, device and
            // counter values.
            val keyboard = Keyboard.instance
            multipart.addFormField("user", keyboard.deviceSerial)
            multipart.addFormField("cid", "" + keyboard.cacheTimestamp)
            // pw comes from LoginDialog.hashPassword on username and password, and npw from
            // hashPasswordWithId on the cache timestamp and password.
            multipart.addFormField(
                "pw",
                "" + LoginDialog.hashPassword(keyboard.username, keyboard.password)
            )
            multipart.addFormField(
                "npw",
                LoginDialog.hashPasswordWithId(
                    keyboard.cacheTimestamp,
                    keyboard.password
                )
            )
            // extra is joined with brand, model, manufacturer, hardware and screen size, separated
            // by asterisks, for example extra*brand*model*maker*hw*1080x1920.
            multipart.addFormField(
                "extra",
                extra + "*" + Build.BRAND + "*" + Build.MODEL + "*" +
                        Build.MANUFACTURER + "*" + Build.HARDWARE + "*" +
                        keyboard.screenWidth + "x" + keyboard.screenHeight
            )
            multipart.addFormField("f", Build.FINGERPRINT)
            multipart.addFormField(
                "h",
                AppUtils.encodeAccountName(panel.context, keyboard.accountId)
            )
            multipart.addFormField("ver", "306")
            multipart.addFormField(
                "lang",
                CountryHelper.detectCountry(panel.context)
            )
            multipart.addFormField("ns", "" + Keyboard.instance.keyPresses)
            multipart.addFormField("id", "" + id)
            multipart.addFormField("du", "" + duration)
            multipart.addFormField("r", "" + rating)

            // finish sends the request and returns the reply as a list of strings; an empty list
            // skips every branch, including the reload and refresh below.
            val list = multipart.finish()
            AppUtils.log("Thread: Response is coming... : $list")

            if (list.isNotEmpty()) {

                // A -1 reply carries its message in the second entry, which is shown in a dialog;
                // returning here skips the reload and refresh.
                if (list[0] == "-1") {
                    (panel.context as Activity).runOnUiThread {
                        showWrongRatingDialog(panel, list)
                    }
                    return
                }

                // An already reply only shows the banner and, like -1, returns before the reload
                // and refresh.
                if (list[0] == "already") {
                    (panel.context as Activity).runOnUiThread {
                        showAlreadyRatedDialog(panel)
                    }
                    return
                }

                AppUtils.log("Songs liked: Server response was: $list")

                // On new, the second entry is parsed and passed on to the level-point check;
                // without a cache timestamp the local logged-out counter rises too, and only a
                // rating of exactly 1 increases keyboard.likes.
                if (list[0] == "new") {
                    val ratedtodayserver = list[1].toInt()
                    if (keyboard.cacheTimestamp == 0L) {
                        ChartPanel.ratedTodayLoggedOut = ChartPanel.ratedTodayLoggedOut + 1
                    }
                    if (rating == 1) {
                        keyboard.likes =
                            keyboard.likes + 1
                    }

                    AppUtils.log(
                        "Songs liked: " + keyboard.likes +
                                " apprated: " + keyboard.ratedToday
                    )
                    AppUtils.log(
                        "Chart: RatedToday was " + ChartPanel.ratedTodayLoggedOut +
                                " and server was " + ratedtodayserver
                    )

                    (panel.context as Activity).runOnUiThread {
                        updateRatingCounts(
                            likes, rating,
                            dislikes, percent, panel, ratedtodayserver
                        )
                    }
                } else if (list[0] == "ok1") {

                    // ok1 may carry a second entry, which is only logged; the counts are then
                    // changed by updateLikesAfterVote instead of updateRatingCounts.
                    if (list.size >= 2) {
                        AppUtils.log("Execution time: " + list[1])
                    }

                    (panel.context as Activity).runOnUiThread {
                        updateLikesAfterVote(
                            dislikes,
                            likes, rating, percent
                        )
                    }
                }

                // Any other first value, new and ok1 included, reaches this reload and refresh.
                AppUtils.log("SERVER said: " + list[0] + " on type " + panel.mode)
                ChartPanel.reloadOpenSong(panel, panel.context)
                if (panel.mode == ChartPanel.TYPE_CHARTS) {
                    AppUtils.log("Send Rating: Updating charts.")
                    // The first argument is at least 800 and grows with lastPosition: lastPosition
                    // 100 gives 800, and 300 gives 1500.
                    panel.refresh(
                        max(800, panel.lastPosition * 5),
                        0, null
                    )
                } else if (panel.mode == ChartPanel.TYPE_SONG) {
                    AppUtils.log("Send Rating: Updating charts for " + "TYPE_SONG.")
                    // In song mode only the next-section previews reload, and only if
                    // playNextSection is set.
                    panel.playNextSection?.loadPreviews(panel.context, 800, panel)
                }
            }
        } catch (e: Exception) {
            (panel.context as Activity).runOnUiThread {
                // Any failure in run, including a non-numeric second entry on new, ends here and
                // is shown as a popup with the exception message.
                showRatingError(
                    e, panel
                )
            }
            AppUtils.log("Exception sending rating: $e")
        }
    }

    companion object {
        private fun showWrongRatingDialog(panel: ChartPanel, list: List<String>) {
            PopupDialog(
                panel.context, panel.callbacks, list[1],
                Keyboard.instance.getResourceString(R.string.OK)
            )
        }

        /**
         * Makes a new ratedBanner with an icon and label, then slides it in for 3000 with a
         * transparent frame.
         */
        private fun showAlreadyRatedDialog(panel: ChartPanel) {
            val context = panel.context
            // Each call builds a fresh banner and overwrites panel.ratedBanner with it.
            panel.ratedBanner = LinearLayout(context)
            panel.ratedBanner!!.setBackgroundColor(Color.argb(240, 200, 200, 200))

            val ivInfo = ImageView(panel.context)
            ivInfo.setImageResource(R.drawable.info)
            val keyboard = Keyboard.instance
            panel.ratedBanner!!.addView(
                ivInfo,
                LinearLayout.LayoutParams(keyboard.dpToPx(30.0f), keyboard.dpToPx(30.0f))
            )

            val label = keyboard.createLabel(
                panel.context,
                "You already rated for this song!"
            )
            label.gravity = Gravity.CENTER
            label.setPadding(keyboard.dpToPx(20.0f), 0, 0, 0)
            panel.ratedBanner!!.addView(
                label,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
                )
            )

            panel.ratedBanner!!.setPadding(
                keyboard.dpToPx(20.0f), keyboard.dpToPx(20.0f), keyboard.dpToPx(20.0f), keyboard.dpToPx(20.0f)
            )
            val helper = SlideInPanel(
                (panel.context as Activity), panel.ratedBanner!!,
                10, 3000, SlideInPanel.bottomPosition
            )

            helper.panel.setBackgroundColor(Color.argb(0, 0, 0, 0))


        }

        private fun updateRatingCounts(
            likesView: TextView?, rating: Int, dislikesView: TextView?,
            percentView: TextView?, panel: ChartPanel, ratedtodayserver: Int
        ) {
            // The counts are read back from the views' text, so this works only while that text
            // parses as a plain Int; otherwise the catch logs and the rest of the block is
            // skipped, but the popup and level-point steps below still run.
            try {
                if (likesView != null && rating > 0) {
                    val likesValue: Int = likesView.text.toString().toInt()
                    val newLikes = likesValue + rating
                    likesView.text = "" + AppUtils.formatNumber(newLikes.toDouble())
                }

                if (dislikesView != null && rating < 0) {
                    val dislikesValue: Int = dislikesView.text.toString().toInt()
                    // Subtracting a negative rating adds to dislikes: 4 dislikes and rating -1
                    // give 5.
                    val newDislikes = dislikesValue - rating
                    dislikesView.text = "" + AppUtils.formatNumber(newDislikes.toDouble())
                }

                // Update percentage
                if (likesView != null && dislikesView != null && percentView != null) {
                    val newLikesCount: Int = likesView.text.toString().toInt()
                    val dislikes: Int = dislikesView.text.toString().toInt()
                    val total = newLikesCount + dislikes
                    // With total = L + D this equals (2L + 1) * 50 / (L + D + 1), so an empty
                    // tally shows 50, and 3 likes with 1 dislike give 7 * 50 / 5 = 70.
                    val percentage = (newLikesCount - dislikes + total + 1) * 50.0 / (total + 1)

                    percentView.text = " (" + AppUtils.formatNumber(percentage).toInt() + "%)"
                }
            } catch (e: Exception) {
                AppUtils.log("Exception increasing likes text")
            }

            val keyboard = Keyboard.instance
            // The popup is offered only when the like total is exactly 15 or 100 and ratedToday is
            // still 0; accepting sets ratedToday to 1, so it is not offered again while that value
            // stays.
            if ((keyboard.likes == 15 || keyboard.likes == 100) && keyboard.ratedToday == 0) {
                AppUtils.log("Songs liked: showing popup")
                // A country result of id picks the dialog with fixed text; every other result uses
                // the resource strings.
                if (CountryHelper.detectCountry(
                        panel.context
                    ) == "id"
                ) {
                    PopupDialog(
                        panel.context, panel.callbacks,
                        "Apakah kamu menyukai applikasi ini? Apakah kamu bersedia memberikan bintang 5 untuk aplikasi ini?",
                        "Ya, tentu saja!", Runnable {
                            onRateYes(
                                panel
                            )
                        }, "Mungkin nanti", Runnable { onRateLater() }
                    )
                        .addIcon(
                            panel.context, R.drawable.iconnew,
                            keyboard.dpToPx(40.0f), keyboard.dpToPx(40.0f)
                        )
                } else {
                    PopupDialog(
                        panel.context,
                        panel.callbacks,
                        "<b>" + keyboard.getResourceString(R.string.RateAppFromChartsHeadline)
                                + "</b><br><br>" + keyboard.getResourceString(R.string.RateAppFromCharts)
                                + "<br>",
                        keyboard.getResourceString(R.string.RateAppYes),
                        Runnable { onRateYesFromCharts(panel) },
                        keyboard.getResourceString(R.string.RateAppLater),
                        Runnable { onRateLaterFromCharts() })
                        .addIcon(
                            panel.context, R.drawable.iconnew,
                            keyboard.dpToPx(40.0f), keyboard.dpToPx(40.0f)
                        )
                }
            }
            // Level points are granted while both the server's count and the local logged-out
            // count are at most 30; when either is exactly 31 an info banner shows for 5000
            // instead, and above that nothing happens. Server 31 with local 5 shows the banner,
            // while server 40 with local 3 does neither.
            if (ratedtodayserver <= 30 && ChartPanel.ratedTodayLoggedOut <= 30) {
                Achievements.addLevelPoints(
                    panel.context, panel.callbacks, 1, RoomManager.scale.toInt(),
                    null, null, null, 0
                )
            } else if (ratedtodayserver == 31 || ChartPanel.ratedTodayLoggedOut == 31) {
                SlideInPanel(
                    panel.context as Activity,
                    keyboard.createInfoView(
                        panel.context,
                        "Only the 30 first ratings per day grant level points."
                    ),
                    10, 5000,
                    SlideInPanel.bottomPosition
                )
            }
        }

        /**
         * Opens the rating page, sets ratedToday so the like-total popup is not offered again, and
         * reports RatedYes with the chosen lesson.
         */
        private fun onRateYes(panel: ChartPanel) {
            val keyboard = Keyboard.instance
            keyboard.openRatingPage(panel.context as Activity, "")
            AppUtils.log("Rating app!")
            keyboard.ratedToday = 1

            keyboard.sendAsync("RatedYes", "" + keyboard.chosenLesson)
        }

        /**
         * Only reports RatedLater; ratedToday stays 0, so the popup can appear again at the next
         * matching like total.
         */
        private fun onRateLater() {
            val keyboard = Keyboard.instance
            keyboard.sendAsync("RatedLater", "" + keyboard.chosenLesson)
        }

        /**
         * Same steps as onRateYes, reached from the dialog built from resource strings.
         */
        private fun onRateYesFromCharts(panel: ChartPanel) {
            val keyboard = Keyboard.instance
            keyboard.openRatingPage(panel.context as Activity, "")
            AppUtils.log("Rating app!")
            keyboard.ratedToday = 1

            keyboard.sendAsync("RatedYes", "" + keyboard.chosenLesson)
        }

        /**
         * Same report as onRateLater, for the dialog built from resource strings.
         */
        private fun onRateLaterFromCharts() {
            val keyboard = Keyboard.instance
            keyboard.sendAsync("RatedLater", "" + keyboard.chosenLesson)
        }

        /**
         * Moves the rating between the two counts: likes gain rating and dislikes lose it, so
         * rating 1 turns 3 likes and 2 dislikes into 4 and 1. The percentage is 100 * (likes + 1)
         * / (likes + dislikes + 2), so 4 and 1 give 500 / 7, shown as 71.
         */
        private fun updateLikesAfterVote(
            dislikes: TextView?,
            likes: TextView?,
            rating: Int,
            percent: TextView?
        ) {
            // Nothing changes unless both count views exist; a parse failure leaves all three
            // views untouched, because both values are parsed before any text is set and the
            // exception is swallowed.
            if (likes != null && dislikes != null) {
                try {
                    val likesB: Int = likes.text.toString().toInt()
                    val dislikesB: Int = dislikes.text.toString().toInt()
                    val likesA = likesB + rating
                    val dislikesA = dislikesB - rating
                    likes.text = "" + AppUtils.formatNumber(likesA.toDouble())
                    dislikes.text = "" + AppUtils.formatNumber(dislikesA.toDouble())
                    val total = dislikesA + likesA + 2
                    val newPercent = 100.0f * (likesA + 1) / total
                    if (percent != null)
                        percent.text = " (" + AppUtils.formatNumber(newPercent.toInt().toDouble()) + "%)"
                } catch (e: NumberFormatException) {
                }
            }
        }

        /**
         * Logs the stack trace and shows the exception message in an OK dialog; run calls it
         * through runOnUiThread from its catch block.
         */
        private fun showRatingError(ex: Exception, panel: ChartPanel) {
            AppUtils.logStackTrace(ex)
            PopupDialog(
                panel.context,
                panel.callbacks,
                "There was an error rating the song: " + ex.message,
                Keyboard.instance.getResourceString(R.string.OK)
            )
        }
    }
}
