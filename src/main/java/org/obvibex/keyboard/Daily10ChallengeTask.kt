/*
 * Claims the daily-10 challenge reward from the server on a background thread. run posts the
 * player's current gold and level points with the reward amounts as a multipart form and reads the
 * reply as a list of strings. A negative first field shows the server's text, a reply that is not
 * exactly four fields shows a generic error, and any other reply goes to applyUnlock on the UI
 * thread. applyUnlock stores the server's totals and day, then shows a dialog whose button calls
 * finishUnlock to award the reward on screen.
 */
package org.obvibex.keyboard

import android.text.Html
import android.view.View
import app.ads.MultipartUtility
import app.popup.AppUtils
import app.popup.PopupDialog
import app.popup.SoundManager
import org.obvibex.keyboard.Keyboard.settings
import org.obvibex.keyboardfree.R

/**
 * gold and levelPoints are the reward amounts, both sent to the server and later handed to the
 * animations; view is used only to post work to the UI thread.
 */
class Daily10ChallengeTask(
    private val gold: Int,
    private val levelPoints: Int,
    private val view: View,
    private val activity: Achievements,
    private val achievements: Achievements
) : Thread() {

    companion object {
        private fun showServerMessage(
            activity: Achievements,
            achievements: Achievements,
            list: List<String>
        ) {
            PopupDialog(
                activity,
                achievements.closeActions,
                list[1],
                settings.resourceString(R.string.OK)
            ).addIcon(
                activity, R.drawable.info, settings.scaledSize(20f), settings.scaledSize(20f)
            )
        }

        private fun showConnectionError(activity: Achievements, achievements: Achievements) {
            PopupDialog(
                activity,
                achievements.closeActions,
                "Internet error: Could not update your gold and levelpoints! Please try again!",
                settings.resourceString(R.string.OK)
            ).addIcon(
                activity, R.drawable.info, settings.scaledSize(20f), settings.scaledSize(20f)
            )
        }

        /**
         * Runs only for a non-negative code with exactly four fields; fields 1 and 2 replace the
         * local gold and level-point totals with the server's values.
         */
        private fun applyUnlock(
            list: List<String>,
            activity: Achievements,
            achievements: Achievements,
            gold: Int,
            levelPoints: Int
        ) {
            settings.setGold(list[1].toInt())
            settings.setLevelPoints(list[2].toInt().toLong())
            // Field 3 is the server day on which this challenge was last claimed.
            settings.setLastDaily10Day(list[3].toInt())
            val dailyMsg = settings.resourceString(R.string.AchievementDaily10Unlocked)
            // The level-up sound below plays as soon as this dialog opens, while the reward is
            // applied only when its button runs finishUnlock.
            PopupDialog(
                activity,
                achievements.closeActions,
                Html.fromHtml(dailyMsg),
                settings.resourceString(R.string.Yay),
                Runnable { finishUnlock(achievements, gold, activity, levelPoints) }
            )
            SoundManager.playSound(achievements.levelUpSound)
        }

        /**
         * Subtracts the reward from the totals the server returned, then hands the reward amount
         * to animateCoins and addLevelPoints: with 150 gold stored from the reply and a reward of
         * 50, gold becomes 100 and animateCoins receives 50.
         */
        private fun finishUnlock(achievements: Achievements, gold: Int, activity: Achievements, levelPoints: Int) {
            SoundManager.playSound(achievements.coinSound)
            Achievements.setDaily10Unlocked(false)
            settings.setGold(settings.gold - gold)
            Achievements.animateCoins(activity, gold, null, achievements.coinSound)
            settings.setLevelPoints((settings.levelPoints - levelPoints).toLong())
            Achievements.addLevelPoints(
                activity, achievements.closeActions, levelPoints, 0, null, null, null, achievements.levelUpSound
            )
            achievements.refreshProgress()
            // Reports the gold total only after every local change above is done.
            settings.sendAsync("ChallengeDaily10", "New Gold: ${settings.gold}")
        }

        /**
         * Unlike the other two error dialogs, this one adds no info icon and appends the exception
         * message.
         */
        private fun showException(activity: Achievements, achievements: Achievements, ex: Exception) {
            PopupDialog(
                activity,
                achievements.closeActions,
                "Internet error: Could not update your gold and levelpoints! Please try again! (${ex.message})",
                settings.resourceString(R.string.OK)
            )
        }
    }

    override fun run() {
        try {
            val multipart = MultipartUtility("https://app-server.example/keyboard/achievementget153326123.php", "UTF-8")
            multipart.addHeaderField("User-Agent", "CodeJava")
            multipart.addFormField("cid", "${settings.cacheTimestamp}")
            multipart.addFormField("pw", "${LoginDialog.hashPassword(settings.username, settings.password)}")
            multipart.addFormField("npw", "${LoginDialog.hashPasswordWithId(settings.cacheTimestamp, settings.password)}")
            multipart.addFormField("ver", "306")
            multipart.addFormField("cg", "${settings.gold}")
            multipart.addFormField("g", "$gold")
            multipart.addFormField("cp", "${settings.levelPoints}")
            multipart.addFormField("lp", "$levelPoints")
            // t selects what is claimed: 10 here, 30 in Daily30ChallengeTask and 0 in
            // DailyRewardTask, all posted to the same address.
            multipart.addFormField("t", "10")

            val response = multipart.finish()

            AppUtils.log("Response was $response")
            // A missing or non-numeric first field throws here and lands in the catch below.
            val code = response[0].toInt()
            // The code is tested before the size, so an error reply only needs fields 0 and 1.
            if (code < 0) {
                view.post { showServerMessage(activity, achievements, response) }
            } else if (response.size != 4) {
                view.post { showConnectionError(activity, achievements) }
            } else {
                activity.runOnUiThread { applyUnlock(response, activity, achievements, gold, levelPoints) }
            }
        } catch (ex: Exception) {
            // Failures in building or sending the request, or in reading field 0, all end here.
            activity.runOnUiThread { showException(activity, achievements, ex) }
        }
    }
}
