/*
 * Downloads another user's public profile on a background thread and fills a set of views supplied
 * by the caller. run sends a GET request and reads the reply line by line in a fixed order: eight
 * value lines, then free text that becomes the about-me block. The parsed values go to
 * populateProfileViews on the UI thread. Every view except aboutMeView is optional and is skipped
 * when null. IO and number-format failures are logged and passed to sendAsync, and no dialog is
 * shown.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.text.util.Linkify
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.popup.AppUtils
import app.popup.CountryHelper
import org.obvibex.keyboardfree.R
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.URL
import java.net.URLEncoder

/**
 * The nullable view parameters let one loader serve layouts that show only part of the profile.
 * closeList is passed on to the friend-request check started from the add-friend button.
 */
class ProfileLoader(private val context: Context, private val friendId: Long, private val aboutMeView: TextView,
        private val trophyLayout: LinearLayout?,
        private val rankNameView: TextView?,
        private val lessonsView: TextView?,
        private val addFriendButton: TextView?,
        private val flagView: ImageView?,
        private val likesView: TextView?, private val likesLayout: LinearLayout?,
        private val subsView: TextView?, private val subsLayout: LinearLayout?, private val rankView: TextView?, private val closeList: ArrayList<Runnable>): Thread() {

    private fun populateProfileViews(aboutMe: TextView, aboutMeText: String, layout: LinearLayout?, likes: Int?, context: Context, rankNameView: TextView?, daysPlayed: Int?, friendId: Long, lessons: Int?,
                                         lessonsView: TextView?, lastVersion: Int?, addFriendButton: TextView?,
                                         flagView: ImageView?, countryCode: String, likesView: TextView?, likesLayout: LinearLayout?, subs: Int?, subsView: TextView?,
                                         subsLayout: LinearLayout?, countryRank: Int?, rankView: TextView?, closeList: ArrayList<Runnable>) {

        aboutMe.text = aboutMeText
        // Linkify runs after the text is set, so web addresses in the about-me text become
        // tappable links.
        Linkify.addLinks(aboutMe, Linkify.WEB_URLS)

        // Trophies
        if (layout != null) {
            // Adds c-1 gold trophies, where c is the rank index for the like count. With c=3 the
            // loop runs for i=1 and i=2; with c at or below 1, no trophy is added. Each star is
            // inserted at index 0, so the last one added ends up leftmost. Every other star gets a
            // negative left margin of scale(c*2), which is scale(6) for c=3, so it overlaps the
            // star to its left.
            val c = Achievements.Rank.indexFor(likes!!)
            for (i in 1..c-1) {
                val star = ImageView(context)
                star.setImageResource(R.drawable.trophygold2)
                val s = Keyboard.settings
                // On small screens the square trophy size is scaled by 0.66.
                val factor = if (s.isSmallScreen(context)) { 0.66F} else {1.0F}
                val params = LinearLayout.LayoutParams(s.computeSmallTextSize((7.0F*factor).toDouble()).toInt(), s.computeSmallTextSize((7.0F*factor).toDouble()).toInt())
                if (i < c-1) {
                    params.setMargins(-s.scale(c*2.0F).toInt(),0,0,0)
                }
                layout.addView(star, 0, params)
            }
        }

        // Rank name and color:
        if (rankNameView != null) {
            // A negative days count leaves the rank name view untouched.
            if (daysPlayed!! >= 0) {
                rankNameView.text = "" + Achievements.Rank.nameFor(likes!!, daysPlayed).toString()
                rankNameView.setTextColor(Achievements.Rank.colorFor(likes, daysPlayed, true))

            }
        }

        if (friendId > 0) {
            // The lessons count is shown only for a positive friend id and a non-negative count.
            if ((lessons!!) >= 0 && lessonsView != null) {
                lessonsView.text = AppUtils.formatInteger(lessons.toFloat())
            }
        }

        // Add friend button:
        if (lastVersion!! >= 0x75 && addFriendButton != null) {
            addFriendButton.visibility = View.VISIBLE
            addFriendButton.alpha = 1.0f
            addFriendButton.background.setColorFilter(-0x883389, PorterDuff.Mode.MULTIPLY)
            addFriendButton.setOnClickListener { v -> Chat.sendFriendRequestCheck(context, closeList, friendId, addFriendButton.tag as String) }
        }

        // Set flag:
        if (flagView != null) {
            // The codes "xx" and empty get no flag image and no toast, yet the view is still made
            // visible below.
            if (countryCode != "xx" && countryCode != "") {
                val flag = CountryHelper.findEntry(countryCode).getFlagResource(context)
                flagView.setImageResource(flag!!)
                flagView.setOnClickListener { v -> showCountryToast(context, countryCode, v) }
            }
            flagView.visibility = View.VISIBLE
        }

        // The likes and subscriber counts reveal their layouts only when above zero. Otherwise
        // their visibility stays as the layout set it.
        if (likes!! > 0 && likesView != null && likesLayout != null) {
            likesLayout.visibility = View.VISIBLE
            likesView.text = "" + likes.toString()
        }

        if (subs!! > 0 && subsView != null && subsLayout != null) {
            subsLayout.visibility = View.VISIBLE
            subsView.text = "" + subs.toString()
        }
        AppUtils.log("Rank was " + countryRank)
        if (rankView != null) {
            // The rank line appears only when both likes and rank are positive. For example, rank
            // 12 shows "#" plus the formatted 12, the charts label and the country's full name.
            // Otherwise the view is set to GONE.
            if (likes!! > 0 && countryRank!! > 0) {
                rankView.visibility = View.VISIBLE
                rankView.text = "#" + AppUtils.formatInteger(countryRank!!.toFloat()) + " " + Keyboard.settings.getResourceString(R.string.ChartsOf) + " " + CountryHelper.findEntry(countryCode).fullName
            } else {
                rankView.visibility = View.GONE
            }
        }
    }

    private fun showCountryToast(context: Context, countryCode: String, v: View) {
        val toast = Toast.makeText(context, CountryHelper.findEntry(countryCode).fullName, Toast.LENGTH_SHORT)
        // The toast shows the full country name for the tapped flag, centred at the top and offset
        // 10 pixels down.
        toast.setGravity(Gravity.TOP or Gravity.CENTER_HORIZONTAL, 0, 10)
        toast.show()
    }

    override fun run() {
        try {
            val s = Keyboard.settings
            val sn = s.getDeviceSerial()
            // If encoding the country code throws, lang falls back to an empty value so the
            // download still goes ahead.
            val lang = try {
                URLEncoder.encode(CountryHelper.detectCountry(context), "UTF-8")
            } catch (e: Exception) {
                AppUtils.log("Exception encoding country: " + e)
                ""
            }
            val u = URL("https://server.example/keyboard/profiledownload153326123.php?ver=306&mcid=" + sn + "&cid=" + friendId + "&n=" + s.getKeyPresses() + "&lang=" + lang)
            AppUtils.log(u.toString())
            // creating new inputstream
            val br = BufferedReader(InputStreamReader(u.openStream()))
            // The order of these reads is the reply format: version, days played, lessons, country
            // code, likes, subscribers, points and rank. If the reply ends early, readLine returns
            // null, and valueOf on null throws NumberFormatException, which the second catch
            // handles.
            val lastVersion = Integer.valueOf(br.readLine())
            val daysPlayed = Integer.valueOf(br.readLine())
            val lessons = Integer.valueOf(br.readLine())
            val countryCode = br.readLine()
            val likes = Integer.valueOf(br.readLine())
            val subs = Integer.valueOf(br.readLine())
            val points = java.lang.Long.valueOf(br.readLine())
            val rank = Integer.valueOf(br.readLine())
            if (points != -1L) {
                val level = Math.max(1.0, Math.sqrt((points / 3.0f).toDouble())).toInt()
                AppUtils.log("Chat: Retrieving level from points: " + points + "," + level + ", we have" + s.getLevelPoints())
            } else {
                val level = Math.max(1.0, Math.sqrt((daysPlayed * 10 / 3.0f).toDouble())).toInt()
                AppUtils.log("Chat: Retrieving level from daysplayed: " + daysPlayed + "," + level + ", we have" + s.getLevelPoints())
            }

            // All remaining lines are joined with no separator, so "Hello" and "world" on separate
            // lines become "Helloworld".
            var str = br.readLine()
            var aboutMeText = ""
            while (str != null) {
                aboutMeText += str
                str = br.readLine()
            }
            br.close()
            // The context must be an Activity so that the view updates can be posted to the UI
            // thread.
            val act = context as Activity
            act.runOnUiThread {
                populateProfileViews(aboutMeView, aboutMeText, trophyLayout, likes,
                        context, rankNameView, daysPlayed, friendId,
                        lessons, lessonsView, lastVersion, addFriendButton,
                        flagView, countryCode, likesView, likesLayout, subs,
                        subsView, subsLayout, rank, rankView, closeList)
            }
        } catch (e: IOException) {
            // On failure the views stay as they were, and the error text is both logged and passed
            // to sendAsync.
            AppUtils.log("IO Error receiving Profile:" + e.message)
            Keyboard.settings.sendAsync("e", "IO Error receiving Profile:" + e.message)
        } catch (e2: NumberFormatException) {
            AppUtils.log("NumberFormat Error receiving URL in Chat: Description loading:" + e2.message)
            Keyboard.settings.sendAsync("e", "NumberFormat Error receiving Profile:" + e2.message)
        }
    }

}
