/*
 * Shows the player's statistics, rank and challenge cards, lets them claim challenge rewards, and
 * holds the shared rank, level and overlay-animation logic in its companion. onCreate loads two
 * sounds on a background thread, fills the rank table through initRanks and then calls
 * refreshProgress. refreshProgress first calls checkChallenges, which raises unlock flags from the
 * Keyboard counters, and then shows or hides each card's progress, reward and finished views.
 * Reward handlers change unlock state, save, and refresh again. The companion's flags, rank list
 * and overlay views are shared by every caller in the process.
 */
package org.obvibex.keyboard

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.popup.AppUtils
import app.popup.CountryHelper
import app.popup.PopupDialog
import app.popup.SoundManager
import org.obvibex.keyboardfree.R

/**
 * Activity whose layout must contain every view id looked up below; each lookup uses !! or a cast,
 * so a missing id throws.
 */
class Achievements : Activity() {
    /**
     * Handed to Keyboard.registerCloseList in onResume; onBackPressed runs only the newest entry
     * and does not remove it itself.
     */
    var closeActions = java.util.ArrayList<Runnable>()
        private set

    /**
     * With close actions pending, back runs the last one instead of leaving; with none, the
     * default back handling runs.
     */
    override fun onBackPressed() {
        if(closeActions.size > 0) {
            closeActions[closeActions.size - 1].run()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Click handler for the accompaniment reward; v is not read. It marks the current drum part
     * silent, which refreshProgress and checkChallenges both read as "claimed", so after the
     * refresh the finished view replaces the reward button.
     */
    fun onAccReward(v: View) {
        val g = Keyboard
        PopupDialog(this, null, Html.fromHtml(g.getResourceString(R.string.AchievementAccUnlocked)), g.getResourceString(R.string.Yay))
        BackingTrack.drums[BackingTrack.drumPart].silent = true
        // The array from getDrumCodes is written before saveSettings below, so that save already
        // sees the new value.
        g.getDrumCodes()[BackingTrack.drumPart] = BackingTrack.drums[BackingTrack.drumPart].previewKey
        // levelUpSound stays 0 until the loader thread started in onCreate has run.
        SoundManager.playSound(levelUpSound)
        g.sendAsync("ChallengeAcc", "")
        g.saveSettings("")

        refreshProgress()
    }

    /**
     * Guitar reward: clearing isUnlockRequired is the "claimed" state that refreshProgress shows
     * as finished and that stops checkChallenges from counting this challenge as pending.
     */
    fun onGuitarReward(v: View) {
        val g = Keyboard
        PopupDialog(this, null, Html.fromHtml(g.getResourceString(R.string.AchievementGuitarUnlocked)), g.getResourceString(R.string.Yay))
        Instruments.instruments[Instruments.InstrumentList.guitarIndex()].isUnlockRequired = false
        g.getInstrumentCodes()[Instruments.InstrumentList.guitarIndex()] = Instruments.instruments[Instruments.InstrumentList.guitarIndex()].unlockCode
        SoundManager.playSound(levelUpSound)
        g.sendAsync("ChallengeGuitar", "")
        g.saveSettings("")

        refreshProgress()
    }

    /**
     * Angklung reward, same steps as the guitar reward but for the angklung slot of the instrument
     * list.
     */
    fun onAngklungReward(v: View) {
        val g = Keyboard
        PopupDialog(this, null, Html.fromHtml(g.getResourceString(R.string.AchievementAngklungUnlocked)), g.getResourceString(R.string.Yay))
        Instruments.instruments[Instruments.InstrumentList.angklungIndex()].isUnlockRequired = false
        g.getInstrumentCodes()[Instruments.InstrumentList.angklungIndex()] = Instruments.instruments[Instruments.InstrumentList.angklungIndex()].unlockCode
        SoundManager.playSound(levelUpSound)
        g.sendAsync("ChallengeAngklung", "")
        g.saveSettings("")

        refreshProgress()
    }

    /**
     * Bell reward, same steps as the guitar reward; it also logs the unlock code that was copied.
     */
    fun onBellReward(v: View) {
        val g = Keyboard
        PopupDialog(this, null, Html.fromHtml(g.getResourceString(R.string.AchievementBellUnlocked)), g.getResourceString(R.string.Yay))
        Instruments.instruments[Instruments.InstrumentList.bellIndex()].isUnlockRequired = false
        g.getInstrumentCodes()[Instruments.InstrumentList.bellIndex()] = Instruments.instruments[Instruments.InstrumentList.bellIndex()].unlockCode
        AppUtils.log("Loaded Unlockcode " + Instruments.instruments[Instruments.InstrumentList.bellIndex()].unlockCode)
        SoundManager.playSound(levelUpSound)
        g.sendAsync("ChallengeBell", "")
        g.saveSettings("")

        refreshProgress()
    }

    /**
     * Passes 60, 2, the clicked view and this activity twice to Daily10ChallengeTask and starts
     * it; this handler itself changes no state.
     */
    fun onDailyReward10(v: View) {
        val dayTask = Daily10ChallengeTask(60, 2, v, this, this)
        dayTask.start()
    }

    /**
     * Same as onDailyReward10 with 100 and 4, using Daily30ChallengeTask.
     */
    fun onDailyReward30(v: View) {
        val dayTask = Daily30ChallengeTask(100, 4, v, this, this)
        dayTask.start()
    }

    /**
     * One rank step: display name, tip text, the likes count at which it starts (compared with
     * Practice.likes elsewhere) and its colour.
     */
    class Rank(val name: String, val description: String, val threshold: Int, val color: Int) {
        companion object RankTable {
            /**
             * Two modes. ac == -1 ignores rankList and picks a colour from fixed playScore tiers
             * (3, 10, 40, 100); score only matters in the 40 to 99 tier. Any other ac takes the
             * colour of the last rank whose threshold it has reached. Needs a non-empty rankList,
             * so initRanks must have run.
             */
            fun colorFor(ac: Int, playScore: Int, score: Boolean): Int {
                var actualRank = ac
                if (actualRank == -1) {
                    // Example with ac -1 and playScore 5: not below 3, below 10, so bright blue.
                    if (playScore < traineeLevel) {
                        return Color.rgb(0, 0, 140) // Dark blue
                    }
                    if (playScore < studentLevel) {
                        return Color.rgb(70, 70, 230) // Bright blue
                    }
                    if (playScore < musicianLevel) {
                        return Color.rgb(140, 0, 0) // Dark Red
                    }
                    return if (playScore < masterLevel) {
                        if (score) {
                            Color.rgb(160, 60, 0) // Brownish
                        } else {
                            Color.rgb(180, 110, 0) // Orangeish
                        }
                    } else {
                        Color.rgb(120, 200, 120) // Light Green
                    }
                }

                // Start value, kept when ac reaches no threshold; the first threshold is 0, so
                // only a negative ac other than -1 gets here.
                var color = AchievementHelper.getRankList()[0].color
                for (r in AchievementHelper.getRankList()) {
                    // Picks the colour of the last rank whose threshold ac has reached, as nameFor
                    // picks its name. This depends on rankList being sorted by ascending threshold.
                    if (actualRank >= r.threshold) {
                        color = r.color
                    }
                }
                return color
            }

            /**
             * ac == -1 names a tier from playScore, using the same cut-offs as colorFor; these
             * tier names do not follow rankList's order, e.g. playScore 5 gives the student name.
             * refreshProgress passes Practice.likes as ac, so daysPlayed only counts when likes is
             * -1.
             */
            fun nameFor(ac: Int, playScore: Int): String {
                var actualRank = ac
                if (actualRank == -1) {
                    val g = Keyboard
                    if (playScore < traineeLevel) {
                        return g.getResourceString(R.string.RankNovice)
                    }
                    if (playScore < studentLevel) {
                        return g.getResourceString(R.string.RankStudent)
                    }
                    if (playScore < musicianLevel) {
                        return g.getResourceString(R.string.RankMusician)
                    }
                    return if (playScore < masterLevel) {
                        g.getResourceString(R.string.RankMaster)
                    } else g.getResourceString(R.string.RankGrandMaster)

                }

                // Negative values other than -1 get an empty name.
                if (actualRank < 0)
                    return ""
                // Returns the rank just below the first threshold ac has not reached. Example ac
                // 50: thresholds 3, 10 and 33 are reached, 100 is not, so index 3, the amateur
                // rank. ac at or above the last threshold falls through to the last name.
                for (i in 1 until AchievementHelper.getRankList().size) {
                    if (actualRank < AchievementHelper.getRankList()[i].threshold)
                        return AchievementHelper.getRankList()[i - 1].name
                }
                return AchievementHelper.getRankList()[AchievementHelper.getRankList().size - 1].name
            }

            /**
             * Returns 0 for ac <= 0, otherwise the index of the first rank ac has not reached: ac
             * 1 gives 1, ac 50 gives 4. When every threshold is reached it returns size + 1, 10
             * with the nine ranks of initRanks.
             */
            fun indexFor(ac: Int): Int {
                var actualRank = ac
                if (actualRank <= 0)
                    return 0
                for (i in 1 until AchievementHelper.getRankList().size) {
                    if (actualRank < AchievementHelper.getRankList()[i].threshold)
                        return i
                }
                return AchievementHelper.getRankList().size + 1
            }
        }
    }

    /**
     * Builds one horizontal row and appends it to AchievementsList: icon 70x45 dp, title with
     * weight 20, for unreached rows a right-aligned progress text with weight 10, then the haken
     * image at 50x40 dp; rows are spaced by a 10 dp bottom margin.
     */
    private fun addAchievementRow(icon: Int, title: String, description: String, reached: Boolean) {
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.HORIZONTAL
        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setBackgroundResource(R.drawable.achievement)
        val g = Keyboard

        layout.setPadding(g.dpToPx(10f), g.dpToPx(10f), g.dpToPx(10f), g.dpToPx(10f))
        val iconView = ImageView(this)
        iconView.setImageResource(icon)
        layout.addView(iconView, g.dpToPx(70f), g.dpToPx(45f))

        val titleView = g.createDefaultTextView(this, title)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
        val titleParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
        titleParams.weight = 20f
        layout.addView(titleView, titleParams)

        // Reached rows leave out the description, so the weighted title takes all the free width.
        if (!reached) {
            val descView = g.createDefaultTextView(this, description)
            descView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20f)
            val descParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
            descParams.weight = 10f
            descView.gravity = Gravity.END
            layout.addView(descView, descParams)
        }

        val hakenView = ImageView(this)
        hakenView.setImageResource(R.drawable.haken)
        // GONE rather than INVISIBLE, so an unreached row keeps no empty slot at its end.
        if (!reached)
            hakenView.visibility = View.GONE
        layout.addView(hakenView, g.dpToPx(50f), g.dpToPx(40f))
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, g.dpToPx(0f), 0, g.dpToPx(10f))
        val layoutView = findViewById<LinearLayout>(R.id.AchievementsList)
        layoutView!!.addView(layout, params)

    }

    /**
     * checkChallenges runs first so every flag read below is current. Each card then follows one
     * pattern: flag false hides the reward button, flag true hides the progress text, and a
     * claimed state checked afterwards overrides both by showing the finished view.
     */
    fun refreshProgress() {
        AchievementHelper.checkChallenges()

        var view: TextView = findViewById<View>(R.id.KeyCountText) as TextView
        val g = Keyboard
        // Concatenating with an empty string turns the counters into display text.
        view.text = "" + g.keyPresses
        view = findViewById<View>(R.id.MinutesCountText) as TextView
        view.text = "" + g.playMinutes
        view = findViewById<View>(R.id.DaysCountText) as TextView
        view.text = "" + g.daysPlayed
        view = findViewById<View>(R.id.RankText) as TextView
        // Rank comes from Practice.likes; daysPlayed is passed as playScore and only used when
        // likes is -1.
        view.text = Rank.nameFor(Practice.likes, g.daysPlayed.toInt())

        view = findViewById<View>(R.id.Daily10Progress) as TextView
        // toInt drops any fraction, so 9.8 minutes reads "9/10".
        view.text = g.getResourceString(R.string.AchivementProgress) + "\n" + g.todayMinutes.toInt() + "/10"
        if (!daily10Unlocked) {
            findViewById<View>(R.id.Daily10Reward)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.Daily10Progress)!!.visibility = View.GONE
        }
        // Claimed today: this check runs after the flag branch, so it wins. Example: with 12
        // minutes played and no claim today the flag is true and only the reward shows; after the
        // claim lastDaily10Day equals serverDay and only the finished view shows.
        if (g.lastDaily10Day() == g.serverDay) {
            findViewById<View>(R.id.Daily10Finished)!!.visibility = View.VISIBLE
            findViewById<View>(R.id.Daily10Reward)!!.visibility = View.GONE
            findViewById<View>(R.id.Daily10Progress)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.Daily10Finished)!!.visibility = View.GONE
        }

        view = findViewById<View>(R.id.Daily30Progress) as TextView
        // Same layout as the 10-minute card, measured against 30 minutes.
        view.text = g.getResourceString(R.string.AchivementProgress) + "\n" + g.todayMinutes.toInt() + "/30"
        if (!daily30Unlocked) {
            findViewById<View>(R.id.Daily30Reward)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.Daily30Progress)!!.visibility = View.GONE
        }
        // Claimed-today check for the 30-minute card, overriding the flag branch above.
        if (g.lastDaily30Day() == g.serverDay) {
            findViewById<View>(R.id.Daily30Finished)!!.visibility = View.VISIBLE
            findViewById<View>(R.id.Daily30Reward)!!.visibility = View.GONE
            findViewById<View>(R.id.Daily30Progress)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.Daily30Finished)!!.visibility = View.GONE
        }

        view = findViewById<View>(R.id.AccProgress) as TextView
        // accompanimentTime is divided by 60000, so it is read as milliseconds: 1,260,000 shows
        // "21/20". The same 20-minute limit unlocks the challenge in checkChallenges.
        view.text = g.getResourceString(R.string.AchivementProgress) + "\n" + (g.accompanimentTime / 60000.0).toInt() + "/20"
        if (!accUnlocked) {
            findViewById<View>(R.id.AccReward)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.AccProgress)!!.visibility = View.GONE
        }

        // Claimed means the current drum part is silent, the field onAccReward sets.
        if (BackingTrack.drums[BackingTrack.drumPart].silent) {
            findViewById<View>(R.id.AccFinished)!!.visibility = View.VISIBLE
            findViewById<View>(R.id.AccReward)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.AccFinished)!!.visibility = View.GONE
        }


        view = findViewById<View>(R.id.GuitarProgress) as TextView
        // Same millisecond-to-minute conversion as the accompaniment card, on guitarTime.
        view.text = g.getResourceString(R.string.AchivementProgress) + "\n" + (g.guitarTime / 60000.0).toInt() + "/20"
        if (!guitarUnlocked) {
            findViewById<View>(R.id.GuitarReward)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.GuitarProgress)!!.visibility = View.GONE
        }

        // Claimed means the guitar no longer requires unlocking.
        if (!Instruments.instruments[Instruments.InstrumentList.guitarIndex()].isUnlockRequired) {
            findViewById<View>(R.id.GuitarFinished)!!.visibility = View.VISIBLE
            findViewById<View>(R.id.GuitarReward)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.GuitarFinished)!!.visibility = View.GONE
        }

        view = findViewById<View>(R.id.AngklungProgress) as TextView
        // Progress counts days played toward the 7 days checkChallenges requires.
        view.text = g.getResourceString(R.string.AchivementProgress) + "\n" + g.daysPlayed + "/7"
        if (!angklungUnlocked) {
            findViewById<View>(R.id.AngklungReward)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.AngklungProgress)!!.visibility = View.GONE
        }

        if (!Instruments.instruments[Instruments.InstrumentList.angklungIndex()].isUnlockRequired) {
            findViewById<View>(R.id.AngklungFinished)!!.visibility = View.VISIBLE
            findViewById<View>(R.id.AngklungReward)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.AngklungFinished)!!.visibility = View.GONE
        }

        view = findViewById<View>(R.id.BellProgress) as TextView
        // Progress counts playMinutes toward the 30 checkChallenges requires.
        view.text = g.getResourceString(R.string.AchivementProgress) + "\n" + g.playMinutes + "/30"
        if (!bellUnlocked) {
            findViewById<View>(R.id.BellReward)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.BellProgress)!!.visibility = View.GONE
        }
        if (!Instruments.instruments[Instruments.InstrumentList.bellIndex()].isUnlockRequired) {
            findViewById<View>(R.id.BellFinished)!!.visibility = View.VISIBLE
            findViewById<View>(R.id.BellReward)!!.visibility = View.GONE
        } else {
            findViewById<View>(R.id.BellFinished)!!.visibility = View.GONE
        }

        // Without a server day (-1) both daily cards are removed; checkChallenges never unlocks
        // daily challenges in that case either.
        if (g.serverDay == -1) {
            findViewById<View>(R.id.AchievementDaily10)!!.visibility = View.GONE
            findViewById<View>(R.id.AchievementDaily30)!!.visibility = View.GONE
        }

    }

    /**
     * Sound ids set by the loader thread in onCreate; they read 0 until it has run.
     */
    var levelUpSound: Int = 0
    var coinSound: Int = 0

    /**
     * Order matters: setContentView before any findViewById, and initRanks before refreshProgress,
     * whose Rank.nameFor call reads rankList.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_achievements)
        val g = Keyboard
        g.prepareActivity(this)
        g.applyScreenSettings(this)
        // Sounds load off the main thread; refreshProgress below runs without waiting for them.
        object : Thread() {
            override fun run() {
                levelUpSound = SoundManager.loadSound(this@Achievements, R.raw.lvlup)
                coinSound = SoundManager.loadSound(this@Achievements, R.raw.coins)
            }
        }.start()
        // Fills rankList once per process; later calls return at once.
        AchievementHelper.initRanks()
        refreshProgress()

        val ring = findViewById<View>(R.id.AchievementsLayout) as ViewGroup
        g.applyStyle(ring)

        val achievementsHeadLine = findViewById<View>(R.id.achievementsheadline) as TextView
        achievementsHeadLine.setTypeface(g.titleFont(), Typeface.BOLD)
        // When g.isHighQuality() is true the list is hidden, though rows are still added to it
        // below.
        if (g.isHighQuality()) {
            findViewById<View>(R.id.AchievementsList)!!.visibility = View.GONE
        }

        // A swipe in either direction closes the activity.
        findViewById<View>(R.id.AchievementsScrollView)!!.setOnTouchListener(object : AppUtils.SwipeDetector(this) {
            override fun onSwipeLeft(): Boolean {
                AppUtils.log("Swipe Left!")

                finish()

                return false
            }

            override fun onSwipeRight(): Boolean {
                AppUtils.log("Swipe Right!")

                finish()

                return false
            }
        })

        // The nullable cast is followed by !!, so a missing background view throws here.
        val image = findViewById<View>(R.id.AchievementsBackground) as ImageView?
        g.loadImage(this, image!!, R.drawable.achievementsbg, g.screenWidth(), g.screenHeight())

        // Starts at index 1, past the rank with threshold 0, and adds a row only for the first
        // rank whose threshold is above Practice.likes. Example: likes 50 adds the threshold-100
        // rank with progress "50/100". At 6666 or more likes no row is added.
        var i = 1
        while (i < AchievementHelper.rankList.size) {
            if (AchievementHelper.rankList[i].threshold > Practice.likes) {
                addAchievementRow(R.drawable.teacher, AchievementHelper.rankList[i].description, g.getResourceString(R.string.AchivementProgress) + "\n" + Practice.likes + "/" + AchievementHelper.rankList[i].threshold, false)
                break
            }
            i++
        }


        // Row shown only when playbackMode and recordingMode() are both 0; likes of 10000 or more
        // mark it reached, which shows the check image and hides the progress text.
        if (g.playbackMode == 0 && g.recordingMode() == 0) {
            addAchievementRow(R.drawable.teacher, g.getResourceString(R.string.Achievement10000Likes), g.getResourceString(R.string.AchivementProgress) + "\n" + Practice.likes + "/10000", Practice.likes >= 10000)
        }

    }

    /**
     * Settings are saved after super.onPause, on every pause.
     */
    public override fun onPause() {
        AppUtils.log("Main: Pause")

        super.onPause()
        val g = Keyboard
        g.saveSettings("")
    }

    /**
     * Only delegates to the base class and stores nothing extra.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
    }

    /**
     * Runs on every return to the screen, so counter changes made elsewhere appear; the close list
     * is registered again each time.
     */
    override fun onResume() {
        super.onResume()
        Chat.attachActivity(this)
        val g = Keyboard
        g.setStatus("", false)
        g.sendAsync("Achievements", "")
        refreshProgress()
        g.registerCloseList(this, closeActions)
    }

    /**
     * Process-wide state and helpers shared by this activity and other callers; the flags here are
     * not saved by this code, and the setters let other code restore or clear them.
     */
    companion object AchievementHelper {

        /**
         * Overlays most recently built by animateCoins and addLevelPoints; building a new one
         * replaces the reference.
         */
        var levelUpLayout: RelativeLayout? = null
        var goldUpLayout: LinearLayout? = null

        /**
         * Increased each time a fade starts on the matching overlay; the CountDownClear listeners
         * are attached to those same fades.
         */
        var levelUpCount = 0
        var goldCount = 0

        // Level derived from the collected level points
        val level: Int
            get() = Math.max(1.0, Math.sqrt((Keyboard.levelPoints / 3.0f).toDouble())).toInt()

        /**
         * Set by the first initRanks call and never reset here.
         */
        private var ranksLoaded = false

        /**
         * Raised by checkChallenges once each challenge's threshold is met; checkChallenges never
         * lowers them.
         */
        private var guitarUnlocked = false
        private var accUnlocked = false
        private var angklungUnlocked = false
        private var bellUnlocked = false
        /**
         * Set true by checkChallenges when lastChallengeDay differs from a known serverDay; only
         * the setter clears it.
         */
        private var newDayChallenge = false
        fun setNewDayChallengeFlag(newDayChallenge: Boolean) {
            this.newDayChallenge = newDayChallenge
        }

        fun isNewDayChallengeFlag(): Boolean {
            return newDayChallenge
        }
        /**
         * Tiers for the playScore branch of colorFor and nameFor; they differ from the rankList
         * thresholds 3, 10, 33, 100 and up.
         */
        val traineeLevel = 3
        val studentLevel = 10
        val musicianLevel = 40
        val masterLevel = 100

        /**
         * Filled only by initRanks, in ascending threshold order, which colorFor, nameFor and
         * indexFor depend on.
         */
        private var rankList = java.util.ArrayList<Achievements.Rank>()

        fun setGuitarUnlockedFlag(guitarUnlocked: Boolean) {
            this.guitarUnlocked = guitarUnlocked
        }

        fun isGuitarUnlockedFlag(): Boolean {
           return guitarUnlocked
        }

        fun setAccUnlockedFlag(accUnlocked: Boolean) {
            this.accUnlocked = accUnlocked
        }

        fun isAccUnlockedFlag(): Boolean {
            return accUnlocked
        }

        fun setAngklungUnlockedFlag(angklungUnlocked: Boolean) {
            this.angklungUnlocked = angklungUnlocked
        }

        fun isAngklungUnlockedFlag(): Boolean {
            return angklungUnlocked
        }

        fun setBellUnlockedFlag(bellUnlocked: Boolean) {
            this.bellUnlocked = bellUnlocked
        }

        fun isBellUnlockedFlag(): Boolean {
            return bellUnlocked
        }

        /**
         * Raises each challenge's flag once its threshold is met and returns true if any met
         * challenge is still unclaimed: instrument still locked, drum part not silent, or daily
         * challenge not claimed today. The new-day check at the end sets its flag but does not
         * change the result.
         */
        fun checkChallenges(): Boolean {
            var srv = false
            val g = Keyboard

            // Example: guitarTime 1,200,000 is exactly 20 minutes, so the flag is raised; the
            // result becomes true only while the guitar is still locked.
            if (g.guitarTime / 60000.0 >= 20) {
                AchievementHelper.setGuitarUnlockedFlag(true)
                if (Instruments.instruments[Instruments.InstrumentList.guitarIndex()].isUnlockRequired) {
                    AppUtils.log("Challenge 1")
                    srv = true

                }

            }

            // Unlock Drums Challenge
            if (g.accompanimentTime / 60000.0 >= 20) {
                // Drum challenge counts as pending while the current drum part is not silent.
                AchievementHelper.setAccUnlockedFlag(true)
                if (!BackingTrack.drums[BackingTrack.drumPart].silent) {
                    AppUtils.log("Challenge 2")

                    srv = true
                }

            }

            // Unlock Angklung Challenge
            if (g.daysPlayed >= 7) {
                // Seven played days unlock the angklung challenge.
                AchievementHelper.setAngklungUnlockedFlag(true)
                if (Instruments.instruments[Instruments.InstrumentList.angklungIndex()].isUnlockRequired) {
                    AppUtils.log("Challenge 3")

                    srv = true
                }

            }

            // Unlock Bell Challenge
            if (g.playMinutes >= 30) {
                // Thirty played minutes unlock the bell challenge.
                AchievementHelper.setBellUnlockedFlag(true)
                if (Instruments.instruments[Instruments.InstrumentList.bellIndex()].isUnlockRequired) {
                    AppUtils.log("Challenge 4")

                    srv = true
                }

            }

            // Unlock Daily Challenge 1
            if (g.todayMinutes >= 10 && g.lastDaily10Day() != g.serverDay && g.serverDay != -1) {
                // Needs at least 10 minutes today, no claim on this server day and a known
                // serverDay.
                daily10Unlocked = true
                AppUtils.log("Challenge 5")
                AppUtils.log("Minutes Played:" + g.todayMinutes +
                        " Lastday " + g.lastDaily10Day() + " today: " + g.serverDay)
                srv = true
            } else {
                // Logs why the 10-minute challenge is not unlocked, with the same three values the
                // condition uses.
                AppUtils.log("No Challenge: Minutes Played:" + g.todayMinutes +
                        " Lastday " + g.lastDaily10Day() + " today: " + g.serverDay)

            }

            // Unlock Daily Challenge 2
            if (g.todayMinutes >= 30 && g.lastDaily30Day() != g.serverDay && g.serverDay != -1) {
                // Same rule as the 10-minute challenge with a 30-minute limit.
                daily30Unlocked = true
                AppUtils.log("Challenge 6")
                srv = true
            }

            // A known server day that differs from lastChallengeDay raises the new-day flag.
            if (g.lastChallengeDay != g.serverDay && g.serverDay != -1) {
                AppUtils.log("Achievements: Newdaychallenge is true because " + g.lastChallengeDay + " and " + g.serverDay)

                AchievementHelper.setNewDayChallengeFlag(true)
                AppUtils.log("Challenge 7")
            } else {
                AppUtils.log("Achievements: Newdaychallenge is false because " + g.lastChallengeDay + " and " + g.serverDay)
            }



            // refreshProgress ignores this value; other callers can use it.
            return srv
        }

        /**
         * Raised only by checkChallenges; setDaily10Unlocked is the only way shown to clear it.
         */
        private var daily10Unlocked = false

        private var daily30Unlocked = false

        fun setDaily10Unlocked(unlocked: Boolean) {
            daily10Unlocked = unlocked
        }

        fun setDaily30Unlocked(unlocked: Boolean) {
            daily30Unlocked = unlocked
        }

        /**
         * Hands the id, credentials and both callbacks to an AchievementsSyncThread and returns as
         * soon as it has started.
         */
        fun downloadAchievements(
                success: Runnable?,  failure: Runnable?,id: Int, username: String, password: String) {
            AppUtils.log("Fav: Downloading Achievements")

            val thread = AchievementsSyncThread(
                    id, username, password, success, failure)
            thread.start()
        }

        /**
         * Returns the list itself, not a copy, so changes by a caller affect every rank lookup.
         */
        fun getRankList(): java.util.ArrayList<Achievements.Rank> {
            return rankList

        }

        /**
         * Double guard: ranksLoaded and an empty-list check. Names and tips are read once; later
         * calls do not refresh them. Each tip receives its rank's threshold as text, e.g. "33" for
         * the threshold-33 rank.
         */
        fun initRanks() {
            if (ranksLoaded)
                return
            if (rankList.size == 0) {
                val g = Keyboard
                rankList.add(Rank(g.getResourceString(R.string.RankNovice), "", 0,
                        Color.rgb(0, 0, 140)))
                rankList.add(Rank(g.getResourceString(R.string.RankTrainee), AppUtils.fillPlaceholder(g.getResourceString(R.string.RankTraineeTip), "3"), 3, Color.rgb(70, 70, 230)))
                rankList.add(Rank(g.getResourceString(R.string.RankStudent),
                        AppUtils.fillPlaceholder(g.getResourceString(R.string.RankStudentTip), "10"), 10, Color.rgb(180, 0, 180)))
                rankList.add(Rank(g.getResourceString(R.string.RankAmateur),
                        AppUtils.fillPlaceholder(g.getResourceString(R.string.RankAmateurTip), "33"), 33, Color.rgb(140, 90, 0)))
                rankList.add(Rank(g.getResourceString(R.string.RankMusician),
                        AppUtils.fillPlaceholder(g.getResourceString(R.string.RankMusicianTip), "100"), 100, Color.rgb(250, 0, 0)))
                rankList.add(Rank(g.getResourceString(R.string.RankMaster),
                        AppUtils.fillPlaceholder(g.getResourceString(R.string.RankMasterTip), "333"), 333, Color.rgb(50, 130, 60)))
                rankList.add(Rank(g.getResourceString(R.string.RankGrandMaster),
                        AppUtils.fillPlaceholder(g.getResourceString(R.string.RankGrandMasterTip), "1000"), 1000, Color.rgb(120, 200, 120)))
                rankList.add(Rank(g.getResourceString(R.string.RankStar),
                        AppUtils.fillPlaceholder(g.getResourceString(R.string.RankStarTip), "3333"), 3333, Color.rgb(255, 170,
                        0)))
                rankList.add(Rank(g.getResourceString(R.string.RankSuperstar),
                        AppUtils.fillPlaceholder(g.getResourceString(R.string.RankSuperstarTip), "6666"), 6666, Color.rgb(100, 100, 100)))
            }
            // Also set when the list was already filled, so the next call returns at the first
            // check.
            ranksLoaded = true
        }

        /**
         * Shows a level reward dialog with the rewards listed for level l
         */

        fun showLevelReward(context: Context, closelist: java.util.ArrayList<Runnable>, l: Int) {
            // Heading depends on l and the current level. Example: at level 5, l = 7 gives "In
            // level 7 you will unlock"; l = 5 or lower gives the congratulation; any l above 100
            // gives the everything-unlocked heading.
            var rewardString: String
            if (l <= 100) {
                rewardString = if (l > level) {
                    "<b>In level " + l + " you will unlock:</b><br>"
                } else {
                    "<b>Congratulations! You have unlocked:</b><br>"

                }
            } else {
                rewardString = "<b>Congratulations! For now, you have unlocked everything!</b><br>"

            }

            // Only level 7 lists the pitch bend wheel.
            if (l == 7) {

                rewardString += "<br><b>- the keyboard's pitch bend wheel!"

            }

            // Lessons
            for (lesson in Lessons.lessons) {
                // Only lessons that need exactly this level, with level code "B", "I" or "A", are
                // listed. Lessons with any other level code are left out.
                if (lesson.requiredPoints == l && lesson.level.levelCode == "B") {
                    rewardString += "<br><b>- a beginner lesson:</b> " + lesson.title

                }

                if (lesson.requiredPoints == l && lesson.level.levelCode == "I") {
                    rewardString += "<br><b>- an intermediate lesson:</b> " + lesson.title

                }

                if (lesson.requiredPoints == l && lesson.level.levelCode == "A") {
                    rewardString += "<br><b>- an advanced lesson:</b> " + lesson.title

                }
            }

            // Smileys whose level equals l are shown as icons in one horizontal row under the
            // text.
            val layout = LinearLayout(context)
            layout.gravity = Gravity.CENTER_VERTICAL
            var count = 0
            for (h in Chat.IdGenerator.registry.smileys) {
                if (h.level == l) {
                    count++
                    val iv = ImageView(context)
                    iv.setImageResource(h.getIconRes())
                    iv.setScaleType(ImageView.ScaleType.FIT_CENTER)
                    val g = Keyboard
                    layout.addView(iv, LinearLayout.LayoutParams(g.scaledSize(18.0), g.scaledSize(15.0)))
                }
            }

            // The label is inserted at index 0 after counting, so it sits before the icons and can
            // pick singular or plural; with no matching smiley no label is added.
            if (count == 1) {
                layout.addView(Keyboard.createTextView2(context, "<b>- a new smiley:</b>", 3.0), 0)
            }

            if (count > 1) {
                layout.addView(Keyboard.createTextView2(context, "<b>- new smileys:</b>", 3.0), 0)
            }

            val d: PopupDialog
            // If l is the current level the dialog has one OK button; otherwise a second button
            // opens showLevelUpHelp.
            if (level == l) {
                d = PopupDialog(context, closelist, rewardString, Keyboard.getResourceString(R.string.OK), { doNothingOk() })
            } else {
                val g = Keyboard
                d = PopupDialog(context, closelist, rewardString, g.getResourceString(R.string.GetLevelPoints), { showLevelUpHelp(context, closelist) }, g.getResourceString(R.string.OK), { doNothingGetPoints() })
            }
            // Icons are added to the dialog's text area after the dialog has been created.
            d.textLayout.addView(layout)
            val rl = RelativeLayout(context)

            val levelView = ImageView(context)
            levelView.setImageResource(R.drawable.star)
            levelView.setScaleType(ImageView.ScaleType.FIT_CENTER)
            val g = Keyboard
            levelView.setLayoutParams(LinearLayout.LayoutParams(g.dpToPx(80f), g.dpToPx(80f)))
            rl.addView(levelView)

            // The star badge shows the current level, not l: at level 5 the dialog for level 7
            // still shows 5.
            val levelValue = g.createTitleView(context, level.toString() + "", 30)
            levelValue.setTextColor(Color.rgb(255, 255, 255))
            levelValue.gravity = Gravity.CENTER
            val valueParams = RelativeLayout.LayoutParams(g.dpToPx(80f), g.dpToPx(80f))
            valueParams.addRule(RelativeLayout.CENTER_VERTICAL)
            rl.addView(levelValue, valueParams)
            d.addIconView(rl, 80, 80)
        }

        /**
         * Empty callback for the OK button of the single-button dialog.
         */
        private fun doNothingOk() {
            // Nothing to do
        }

        /**
         * Empty callback for the OK button of the two-button dialog.
         */
        private fun doNothingGetPoints() {
            // Nothing to do
        }

        /**
         * Opens a second dialog with the level-up help text and one OK button, using the same
         * close list.
         */
        private fun showLevelUpHelp(context: Context, closelist: java.util.ArrayList<Runnable>) {
            PopupDialog(context, closelist, Keyboard.getResourceString(R.string.HowToLevelUp),
                    "OK")

        }
        /**
         * When g.isHighQuality() is true it returns before gold is added, so amount is not
         * credited by this call. Otherwise it adds gold, builds the counter overlay if no goldText
         * is passed, flies coin images toward the counter, fades the overlay, plays the sound and
         * saves.
         */
        fun animateCoins(context: Context, amount: Int, goldText: TextView?, sound: Int) {
            val g = Keyboard
            if (g.isHighQuality())
                return
            // Gold is raised before the text is set below, so the counter shows the new total.
            g.gold = g.gold + amount
            val metrics = DisplayMetrics()
            val activity = context as Activity
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            var height = metrics.heightPixels
            var width = metrics.widthPixels
            // Swaps sizes so width is always the longer side, whatever the orientation.
            if (width < height) {
                AppUtils.log("Room: Hochkant!")
                val z = width
                width = height
                height = z
            }
            // Scale by the shorter screen side
            val scaler = height / 1238f
            // ring is the first child of the activity's content view, which hosts both the overlay
            // and the flying coins.
            val root = activity.findViewById<View>(android.R.id.content) as ViewGroup?
            val ring = root!!.getChildAt(0) as ViewGroup

            var textView = goldText
            // For the first coin, we open a new dialog
            if (goldText == null) {
                // New overlay: coin image and white single-line counter, padded and sized by
                // scaler; the top and right rules only take effect if ring is a RelativeLayout.
                AchievementHelper.goldUpLayout = LinearLayout(context)
                goldUpLayout!!.setPadding((20 * scaler).toInt(), (32 * scaler).toInt(), (20 * scaler).toInt(), (20 * scaler).toInt())
                val coinView = ImageView(context)
                coinView.setImageResource(R.drawable.coin)
                coinView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                coinView.setLayoutParams(LinearLayout.LayoutParams((90 * scaler).toInt(), (90 * scaler).toInt()))
                goldUpLayout!!.addView(coinView)

                textView = TextView(context)
                textView!!.setTypeface(g.standardFont)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 90 * scaler)
                textView.setTextColor(Color.rgb(250, 250, 250))
                textView.gravity = Gravity.CENTER
                val contentParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                textView.setPadding((12 * scaler).toInt(), 0, 0, 0)
                textView.setSingleLine(true)
                contentParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
                contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                goldUpLayout!!.addView(textView)

                ring.addView(goldUpLayout, contentParams)

            }

            // With goldText passed in, only that view is updated and no overlay is built.
            textView!!.text = g.gold.toString() + ""


            // One flying coin per ten coins, at most 25
            val chunks = Math.min(25, (amount + 9) / 10)
            // One coin per ten gold, rounded up, at most 25: amount 35 gives 4, 500 gives 25, and
            // 0 or a negative amount down to -9 gives none.
            for (i in 0 until chunks) {
                // Now create an empty view which will pop up before disappearing
                val tmpImage = ImageView(context)
                val g = Keyboard
                g.loadImage(context, tmpImage, R.drawable.coin, (90 * scaler).toInt().toFloat(), (90 * scaler).toInt().toFloat())
                ring.addView(tmpImage, RelativeLayout.LayoutParams((90 * scaler).toInt(), (90 * scaler).toInt()))

                // Coin will start the middle of the screen!
                val startX = width / 2
                // Start point is the middle of the swapped landscape sizes.
                val startY = height / 2
                tmpImage.setX(startX.toFloat())
                tmpImage.setY(startY.toFloat())

                var xy = IntArray(2)
                textView.getLocationOnScreen(xy)
                // A coordinate of 0 is taken as not yet placed, which a freshly added counter can
                // report; the fallback is 33/40 across and 1/40 down, e.g. x 1584 when width is
                // 1920.
                if (xy[0] == 0) {
                    xy[0] = width * 33 / 40
                }
                if (xy[1] == 0) {
                    xy[1] = height / 40
                }
                // Start and end points are each shifted by a random -50 to +49 pixels, so coins
                // spread; all three animations run for 1200 ms and the image is handed to
                // ImageRemovingListener.
                val fly2 = ObjectAnimator.ofFloat<View>(tmpImage, View.X, (startX - 50 + (Math.random() * 100).toInt()).toFloat(), (xy[0] - 50 + (Math.random() * 100).toInt()).toFloat()).setDuration(1200)
                val fly = ObjectAnimator.ofFloat<View>(tmpImage, View.Y, (startY - 50 + (Math.random() * 100).toInt()).toFloat(), (xy[1] - 50 + (Math.random() * 100).toInt()).toFloat()).setDuration(1200)
                val fade = ObjectAnimator.ofFloat(tmpImage, View.ALPHA, 1f, 0.1f).setDuration(1200)
                val s = AnimatorSet()
                s.playTogether(fly2, fly, fade)
                s.start()
                s.addListener(ImageRemovingListener(tmpImage))

            }

            // Fades the current overlay in over 600 ms; the fade-out waits 6000 ms and then lasts
            // 1200 ms.
            if (AchievementHelper.goldUpLayout != null) {
                val fadein = ObjectAnimator.ofFloat<View>(AchievementHelper.goldUpLayout, View.ALPHA, 0f, 1f).setDuration(600)
                val fadeout = ObjectAnimator.ofFloat<View>(AchievementHelper.goldUpLayout, View.ALPHA, 1f, 0f).setDuration(1200)
                fadeout.startDelay = 6000
                val s = AnimatorSet()

                s.playTogether(fadein, fadeout)
                s.start()
                s.addListener(CountDownClearListener())

                AchievementHelper.goldCount++
            }

            // Sound plays only for a gain and a loaded sound id, so an id still at 0 plays
            // nothing.
            if (amount > 0 && sound > 0) {
                SoundManager.playSound(sound)
            }

            // Saves on every call that gets past the early return, even with amount 0.
            Keyboard.saveSettings("")
        }

        /**
         * Passes 30, 10 and all the views and sounds to DailyRewardTask and starts it; nothing
         * else happens here.
         */
        fun animateLevelUp(context: Context, closelist: java.util.ArrayList<Runnable>, levelUpSound: Int, coinSound: Int, onfinish: Runnable, goldamount: TextView, barWidth: Int, levelblue: ImageView, levelnr: TextView, levelpoints: TextView) {
            val dayTask = DailyRewardTask(30, 10, context, closelist, onfinish, goldamount, coinSound, barWidth, levelblue, levelnr, levelpoints, levelUpSound)
            dayTask.start()
        }

        /**
         * When g.isHighQuality() is true it returns before the points are added. Otherwise it adds
         * the points, opens a reward dialog for each level crossed, updates or builds the level
         * bar overlay, flies one star per point and fades the overlay.
         */
        fun addLevelPoints(context: Context, closelist: java.util.ArrayList<Runnable>, points: Int, barWidth: Int, levelBlueView: ImageView?, levelText: TextView?, pointsText: TextView?, sound: Int) {
            AppUtils.log("Room: Updating Level points by $points")
            val g = Keyboard
            if (g.isHighQuality()) {
                return
            }
            var oldLevel = AchievementHelper.level
            // The old level is read before this assignment and the new level after it, so the
            // comparison below sees the effect of adding points.
            g.levelPoints = g.levelPoints + points
            var newLevel = AchievementHelper.level
            // Dialogs are opened from the highest crossed level downward. Example: level 2 rising
            // to 4 sets oldLevel to 3, then shows level 4 and then level 3.
            if (newLevel > oldLevel) {
                oldLevel++
                while (oldLevel <= newLevel) {
                    AchievementHelper.showLevelReward(context, closelist, newLevel)
                    newLevel--
                }
            }
            val metrics = DisplayMetrics()
            val activity = context as Activity
            activity.windowManager.defaultDisplay.getMetrics(metrics)
            var height = metrics.heightPixels
            var width = metrics.widthPixels
            // Same orientation swap as in animateCoins, so width is the longer side.
            if (width < height) {
                AppUtils.log("Room: Hochkant!")
                val z = width
                width = height
                height = z
            }
            // Scale by the shorter screen side
            val scaler = height / 1238f
            // Overlay and stars are added to the first child of the content view, as in
            // animateCoins.
            val root = activity.findViewById<View>(android.R.id.content) as ViewGroup?
            val ring = root!!.getChildAt(0) as ViewGroup
            // Start as the passed-in views and are replaced if the overlay is built below.
            var blueView = levelBlueView
            var blueLabel = levelText
            var levelCount = pointsText
            var progressLength = barWidth


            // For the first coin, we open a new dialog
            if (levelBlueView == null || levelText == null || pointsText == null) {
                // Built when any of the three views is missing, and then all three are replaced.
                // The grey track is 500 by 65 scaled pixels, with its larger margin mirrored for
                // right-to-left layouts.
                AchievementHelper.levelUpLayout = RelativeLayout(context)
                val greyView = ImageView(context)
                greyView.setImageResource(R.drawable.greyprogress)
                var progress: RelativeLayout.LayoutParams
                progress = RelativeLayout.LayoutParams((500 * scaler).toInt(), (65 * scaler).toInt())

                // A bar width of 0 is replaced by the full bar width of 500 scaled px, but only when
                // the overlay is built here.
                if (progressLength == 0)
                    // Example: scaler 0.872 gives a full bar of 436 pixels.
                    progressLength = (500 * scaler).toInt()
                if (CountryHelper.rtl) {
                    progress.setMargins((20 * scaler).toInt(), 0, (80 * scaler).toInt(), 0)
                } else {
                    progress.setMargins((80 * scaler).toInt(), 0, (20 * scaler).toInt(), 0)
                }
                progress.addRule(RelativeLayout.CENTER_VERTICAL)
                // MATRIX scaling stretches the drawable to the full bar size inside its view.
                greyView.setScaleType(ImageView.ScaleType.MATRIX)
                var m = greyView.getImageMatrix()
                val greyScaleY = (65 * scaler) / greyView.getDrawable().getIntrinsicHeight()
                val greyScaleX = (500 * scaler) / greyView.getDrawable().getIntrinsicWidth()
                m.setScale(greyScaleX, greyScaleY)
                greyView.setImageMatrix(m)
                levelUpLayout!!.addView(greyView, progress)

                blueView = ImageView(context)

                blueView!!.setImageResource(R.drawable.blueprogress)

                // Blue bar starts 1 scaled pixel wide; its width is set from the points below.
                progress = RelativeLayout.LayoutParams((1 * scaler).toInt(), (65 * scaler).toInt())
                if (CountryHelper.rtl) {
                    progress.setMargins((20 * scaler).toInt(), 0, (80 * scaler).toInt(), 0)
                } else {
                    progress.setMargins((80 * scaler).toInt(), 0, (20 * scaler).toInt(), 0)
                }

                progress.addRule(RelativeLayout.CENTER_VERTICAL)
                // Scaled to the full 500-pixel width like the grey track, so narrowing the view
                // crops the image instead of squeezing it.
                blueView.setScaleType(ImageView.ScaleType.MATRIX)
                m = blueView.getImageMatrix()
                val blueScaleY = (65 * scaler) / blueView.getDrawable().getIntrinsicHeight()
                val blueScaleX = (500 * scaler) / blueView.getDrawable().getIntrinsicWidth()
                m.setScale(blueScaleX, blueScaleY)
                blueView.setImageMatrix(m)

                levelUpLayout!!.addView(blueView, progress)

                val levelView = ImageView(context)
                levelView.setImageResource(R.drawable.star)
                levelView.setScaleType(ImageView.ScaleType.FIT_CENTER)
                // Star badge 130 scaled pixels square; the level label is laid over it at the same
                // size.
                levelView.setLayoutParams(LinearLayout.LayoutParams((130 * scaler).toInt(), (130 * scaler).toInt()))
                levelUpLayout!!.addView(levelView)
                blueLabel = g.createTitleView(context, "", 20)
                blueLabel!!.setTextColor(Color.rgb(255, 255, 255))
                blueLabel.gravity = Gravity.CENTER
                val labelParams = RelativeLayout.LayoutParams((130 * scaler).toInt(), (130 * scaler).toInt())
                labelParams.addRule(RelativeLayout.CENTER_VERTICAL)
                levelUpLayout!!.addView(blueLabel, labelParams)
                // Points text spans the bar's 500-pixel width and is centred over it.
                levelCount = g.createTitleView(context, "", 15)
                levelCount!!.setTextColor(Color.rgb(255, 255, 255))
                levelCount.gravity = Gravity.CENTER
                val countParams = RelativeLayout.LayoutParams((500 * scaler).toInt(), (130 * scaler).toInt())
                countParams.addRule(RelativeLayout.CENTER_VERTICAL)
                levelUpLayout!!.addView(levelCount, countParams)
                val wrapperLayout = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                wrapperLayout.addRule(RelativeLayout.ALIGN_TOP)
                wrapperLayout.addRule(RelativeLayout.CENTER_HORIZONTAL)
                ring.addView(levelUpLayout, wrapperLayout)

            }

            // Adjust progress information
            var level = Math.max(1.0, Math.sqrt((Keyboard.levelPoints / 3.0f).toDouble())).toInt()
            // Finds the lowest points value with the same level. Example: 20 points gives sqrt(20
            // / 3) about 2.58, so level 2; stepping down from 19, the loop stops at 11, level 1,
            // and levelMin becomes 12.
            var levelMin = Keyboard.levelPoints - 1
            while (Math.max(1.0, Math.sqrt((levelMin / 3.0f).toDouble())).toInt() == level) {
                levelMin--
            }
            levelMin++
            var levelMax = Keyboard.levelPoints + 1
            // Steps up to the first value of the next level: from 21 it stops at 27, where 27 / 3
            // = 9 gives level 3, so levelMax is 27.
            while (Math.max(1.0, Math.sqrt((levelMax / 3.0f).toDouble())).toInt() == level) {
                levelMax++
            }
            blueLabel!!.text = level.toString() + ""
            // Progress is points into the level over the level's span: 20 points gives "8/15".
            levelCount!!.text = (Keyboard.levelPoints - levelMin).toString() + "/" + (levelMax - levelMin).toString()

            val params = blueView!!.layoutParams as RelativeLayout.LayoutParams
            // Multiplies before dividing so integer division keeps precision: 436 * 8 / 15 gives a
            // 232-pixel bar.
            params.width = (progressLength * (Keyboard.levelPoints - levelMin) / (levelMax - levelMin)).toInt()
            blueView.setLayoutParams(params)

            // Add the falling stars:
            for (i in 0 until points) {
                // Now create an empty view which will pop up before disappearing
                val tmpImage = ImageView(context)
                val g = Keyboard
                // One star per point; zero or negative points add no stars.
                g.loadImage(context, tmpImage, R.drawable.star, (120 * scaler).toInt().toFloat(), (120 * scaler).toInt().toFloat())
                val imageParams = RelativeLayout.LayoutParams((120 * scaler).toInt(), (120 * scaler).toInt())
                ring.addView(tmpImage, imageParams)

                // Star will start in the middle of the screen!
                val startX = width / 2
                val startY = height / 2
                tmpImage.setX(startX.toFloat())
                tmpImage.setY(startY.toFloat())

                var xy = IntArray(2)
                blueLabel!!.getLocationOnScreen(xy)
                // Same zero-means-unplaced fallback as the coins, here the screen centre across
                // and 1/40 down.
                if (xy[0] == 0) {
                    xy[0] = width / 2
                }
                if (xy[1] == 0) {
                    xy[1] = height / 40
                }
                // Stars start at the screen centre with the same random spread and 1200 ms timing
                // as the coins.
                val fly2 = ObjectAnimator.ofFloat<View>(tmpImage, View.X, width / 2.0f - 50 + (Math.random() * 100).toInt(), (xy[0] - 50 + (Math.random() * 100).toInt()).toFloat()).setDuration(1200)
                val fly = ObjectAnimator.ofFloat<View>(tmpImage, View.Y, height / 2.0f - 50 + (Math.random() * 100).toInt(), (xy[1] - 50 + (Math.random() * 100).toInt()).toFloat()).setDuration(1200)
                val fade = ObjectAnimator.ofFloat(tmpImage, View.ALPHA, 1f, 0.1f).setDuration(1200)
                val s = AnimatorSet()
                s.playTogether(fly2, fly, fade)
                s.start()
                s.addListener(ImageRemovingListener(tmpImage))

            }

            // Same fade timing as the coin overlay, applied to the level overlay.
            if (AchievementHelper.levelUpLayout != null) {
                val fadein = ObjectAnimator.ofFloat<View>(AchievementHelper.levelUpLayout, View.ALPHA, 0f, 1f).setDuration(600)
                val fadeout = ObjectAnimator.ofFloat<View>(AchievementHelper.levelUpLayout, View.ALPHA, 1f, 0f).setDuration(1200)
                fadeout.startDelay = 6000
                val s = AnimatorSet()

                s.playTogether(fadein, fadeout)
                s.start()
                s.addListener(CountDownClearRelativeListener())

                AchievementHelper.levelUpCount++
            }


            // Sound only for a gain with a loaded sound id.
            if (points > 0 && sound > 0) {
                SoundManager.playSound(sound)
            }
            // Saves whenever the points changed, including negative changes; a call with 0 points
            // saves nothing.
            if (points != 0) {
                Keyboard.saveSettings("")
            }
        }

    }

}
