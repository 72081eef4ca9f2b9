/*
 * Claims the plain daily reward from the server and updates the on-screen gold and level bar. run
 * posts the totals, reward amounts, a device description and an encoded account name, then passes
 * the whole reply to handleResponse on the UI thread. handleResponse does all parsing inside its
 * own try, so a malformed reply shows an error and sends its stack trace to the server. A
 * four-field success stores the server's totals and day and opens a dialog whose button calls
 * applyReward; closing that dialog runs onFinish.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.os.Build
import android.text.Html
import android.widget.ImageView
import android.widget.TextView
import app.ads.MultipartUtility
import app.popup.AppUtils
import app.popup.PopupDialog
import org.obvibex.keyboard.Keyboard.settings
import org.obvibex.keyboardfree.R

/**
 * context must be an Activity, because run casts it to reach the UI thread; barWidth, levelBlue,
 * levelNr and levelPointsView are passed to addLevelPoints to draw the level bar.
 */
class DailyRewardTask(
    private val gold: Int,
    private val levelPoints: Int,
    private val context: Context,
    private val closeList: ArrayList<Runnable>,
    private val onFinish: Runnable,
    private val goldAmount: TextView,
    private val coinSound: Int,
    private val barWidth: Int,
    private val levelBlue: ImageView,
    private val levelNr: TextView,
    private val levelPointsView: TextView,
    private val levelUpSound: Int
) : Thread() {

    companion object {
        /**
         * Runs on the UI thread and takes every value as a parameter, so it reads no fields of the
         * task.
         */
        private fun handleResponse(
            list: List<String>,
            context: Context,
            closeList: ArrayList<Runnable>,
            onFinish: Runnable,
            gold: Int,
            goldAmount: TextView,
            coinSound: Int,
            levelPoints: Int,
            barWidth: Int,
            levelBlue: ImageView,
            levelNr: TextView,
            levelPointsView: TextView,
            levelUpSound: Int
        ) {
            // A non-numeric field or a missing index ends up in the catch below, which shows the
            // error and reports it to the server.
            try {
                val resultCode = list[0].toInt()

                // Code -2 is a server message that also carries a day index in field 2, so
                // lastChallengeDay is updated even though no reward is given.
                if (resultCode == -2) {
                    settings.lastChallengeDay = list[2].toInt()
                    PopupDialog(
                        context, closeList, list[1], settings.resourceString(R.string.OK)
                    ).addIcon(
                        context, R.drawable.info, settings.scaledSize(20f), settings.scaledSize(20f)
                    )
                } else if (resultCode < 0) {
                    // Any other negative code shows the server's text from field 1 and leaves
                    // lastChallengeDay unchanged.
                    PopupDialog(
                        context, closeList, list[1], settings.resourceString(R.string.OK)
                    ).addIcon(
                        context, R.drawable.info, settings.scaledSize(20f), settings.scaledSize(20f)
                    )
                } else if (list.size != 4) {
                    // Reached only for a non-negative code, where any length other than four is
                    // treated as a failed update.
                    PopupDialog(
                        context,
                        closeList,
                        "Internet error: Could not update your gold and levelpoints! Please try again!",
                        settings.resourceString(R.string.OK)
                    ).addIcon(
                        context, R.drawable.info, settings.scaledSize(20f), settings.scaledSize(20f)
                    )
                } else {
                    // The totals and day come from the server's reply, overwriting local values
                    // before applyReward runs.
                    settings.setGold(list[1].toInt())
                    settings.setLevelPoints(list[2].toInt().toLong())
                    settings.lastChallengeDay = list[3].toInt()
                    AppUtils.log("Challenges: Lastchallengeday is ${settings.lastChallengeDay} while lastserverday is ${settings.serverDay}")
                    val e = PopupDialog(
                        context,
                        closeList,
                        Html.fromHtml(settings.resourceString(R.string.AchievementDailyUnlocked)),
                        settings.resourceString(R.string.Yay),
                        Runnable {
                            applyReward(
                                gold, context, goldAmount, coinSound, levelPoints, closeList,
                                barWidth, levelBlue, levelNr, levelPointsView, levelUpSound
                            )
                        }
                    )
                    // This dialog uses the paket icon sized in dp, unlike the 20f scaled info
                    // icons of the message dialogs.
                    e.addIcon(context, R.drawable.paket, settings.dpToPixels(11.0), settings.dpToPixels(11.0))
                    // onFinish is attached only to this success dialog; no error branch sets it.
                    e.onClose = onFinish
                }
            } catch (ex: Exception) {
                // Covers missing indexes and non-numeric fields in every branch above; the error
                // is shown and then the full stack trace is reported.
                showError(context, closeList, ex)
                settings.sendAsync("e", "Achievements: Exception on daily reward: ${AppUtils.getStackTraceString(ex)}")
            }
        }

        /**
         * Lowers the stored totals by the reward, then passes the reward to the animations: 220
         * gold from the reply and a reward of 20 store 200 and give animateCoins 20.
         */
        private fun applyReward(
            gold: Int,
            context: Context,
            goldAmount: TextView,
            coinSound: Int,
            levelPoints: Int,
            closeList: ArrayList<Runnable>,
            barWidth: Int,
            levelBlue: ImageView,
            levelNr: TextView,
            levelPointsView: TextView,
            levelUpSound: Int
        ) {
            settings.setGold(settings.gold - gold)
            // goldAmount is passed here, so the animation can target the visible gold label.
            Achievements.animateCoins(context, gold, goldAmount, coinSound)
            settings.setLevelPoints((settings.levelPoints - levelPoints).toLong())
            Achievements.addLevelPoints(
                context,
                closeList,
                levelPoints,
                barWidth,
                levelBlue,
                levelNr,
                levelPointsView,
                levelUpSound
            )
            // Clears the new-day flag once the reward has been applied.
            Achievements.setNewDayChallengeFlag(false)
            settings.sendAsync("ChallengeDaily", "New Gold: ${settings.gold}")
            // Settings are saved last, after the totals and flag have changed.
            settings.saveSettings("")
        }

        private fun showError(context: Context, closeList: ArrayList<Runnable>, ex: Exception) {
            PopupDialog(
                context,
                closeList,
                "Internet error: Could not update your gold and levelpoints! Please try again! (${ex.message})",
                settings.resourceString(R.string.OK)
            )
        }
    }

    override fun run() {
        try {
            val url = "https://app-server.example/keyboard/achievementget153326123.php"
            val multipart = MultipartUtility(url, "UTF-8")
            multipart.addHeaderField("User-Agent", "CodeJava")

            multipart.addFormField("cid", "${settings.cacheTimestamp}")
            multipart.addFormField("pw", "${LoginDialog.hashPassword(settings.username, settings.password)}")
            multipart.addFormField("npw", "${LoginDialog.hashPasswordWithId(settings.cacheTimestamp, settings.password)}")
            multipart.addFormField("ver", "306")
            multipart.addFormField("cg", "${settings.gold}")
            multipart.addFormField("g", "$gold")
            multipart.addFormField("cp", "${settings.levelPoints}")
            multipart.addFormField("lp", "$levelPoints")
            // Joins the build fingerprint, hardware name, device serial and screen size with '*'
            // separators, ending in a WIDTHxHEIGHT pair such as 1080x1920.
            multipart.addFormField(
                "extra",
                "${Build.FINGERPRINT}*${Build.HARDWARE}*${settings.deviceSerial}*${settings.screenWidth}x${settings.screenHeight}"
            )
            multipart.addFormField("h", AppUtils.encodeAccountName(context, settings.accountId))
            // 0 marks the plain daily reward; the challenge tasks send 10 and 30 in this field.
            multipart.addFormField("t", "0")

            val response = multipart.finish()

            AppUtils.log("Response was $response")

            (context as Activity).runOnUiThread {
                // Unlike the challenge tasks, the reply is not checked here; handleResponse tests
                // the code and size itself, inside its own try.
                handleResponse(
                    response, context, closeList, onFinish, gold, goldAmount, coinSound, levelPoints,
                    barWidth, levelBlue, levelNr, levelPointsView, levelUpSound
                )
            }
        } catch (ex: Exception) {
            (context as Activity).runOnUiThread {
                // Covers failures while building or sending the request; these show the message
                // but, unlike handleResponse's catch, report nothing to the server.
                showError(context, closeList, ex)
            }
        }
    }
}
