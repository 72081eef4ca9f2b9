package org.obvibex.keyboard

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Resources
import android.graphics.Color
import android.os.Handler
import android.text.Html
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import app.popup.SoundManager
import org.obvibex.keyboardfree.R

/**
 * The room screen: builds the room's objects on a 1238-unit high plan scaled to the screen, and
 * runs its animations, tutorial, news board, chat poll, level bar, gold and daily gift.
 */
object RoomManager {
    // Close actions of open popups; Back runs the newest one.
    val closeRunnables = ArrayList<Runnable>()
    var chartTask: ChartPanel? = null
    // Stops the looping room animations and the chat poll once set.
    var paused = false
    val hintAnimators = arrayOfNulls<AnimatorSet>(10)
    val syncLock = Any()
    val likeViews = ArrayList<View>()
    var currentAnimator: Animator? = null
    var rank = 0
    var waving1View: View? = null
    var waving2View: View? = null
    /**
     * Milliseconds until the next chat poll; resetChat puts it back to 2000.
     */
    var chatCooldown = 2000
    val maxCooldown = 60000
    lateinit var radio: View
    var eventMode = 0
    // Tutorial stage: the room object that pulses (2 keyboard, 3 lessons, 4 radio, 6 chat, 9 level).
    var stage = 0
    lateinit var newsboard: LinearLayout
    lateinit var newsboardframe: ScrollView
    // Pixels per plan unit, from the shorter screen side.
    var scale = 1f
    lateinit var blueProgress: ImageView
    lateinit var levelText: TextView
    lateinit var pointsText: TextView
    var lvlUpSoundId = 0
    // Request code of the permission requests (AppUtils asks with 1).
    val permissionRequestCode = 1
    var time = 0L
    /**
     * Each list holds its running sets so stop() can cancel them as a group.
     */
    val mainAnimations = ArrayList<AnimatorSet>()
    val popupAnimations = ArrayList<AnimatorSet>()
    val bubbleAnimationsA = ArrayList<AnimatorSet>()
    val bubbleAnimationsB = ArrayList<AnimatorSet>()
    var focusLost = false
    // Set after the first room visit: the hint tour runs only once.
    var skipIntro = false
    // Set when opened from a new-song notification: the charts open.
    var openChartsOnResume = false

    // The word on each image object of the room (FriendsLoadThread's letters are one too).
    private val words = mapOf(R.drawable.chartsicon to "Charts", R.drawable.instrumentpiano to "Keyboard", R.drawable.teacher to "Lessons",
        R.drawable.edit to "Settings", R.drawable.mailfriends to "Chat", R.drawable.thumbup to "Chat room", R.drawable.paket to "Gift",
        R.drawable.noconnection to "Sync", R.drawable.brief to "Message")
    private lateinit var room: Room
    private lateinit var handler: Handler
    private lateinit var layout: RelativeLayout
    private lateinit var piano: View
    private lateinit var lessons: View
    private lateinit var chat: View
    private lateinit var poster: TextView
    private lateinit var levelBar: View
    private lateinit var gold: View
    private lateinit var goldText: TextView
    private lateinit var gift: View
    private lateinit var todoList: TextView
    private lateinit var statsError: View
    private var coinSoundId = 0
    private var jingleIds = listOf<Int>()
    private var shownLevel = 0

    fun onCreateRoom(room: Room, handler: Handler) {
        this.room = room
        this.handler = handler
        // A new room starts with no popups, so Back cannot run close actions from an earlier room.
        closeRunnables.clear()
        room.setContentView(R.layout.activity_room)
        // Must be set before any place() call, which adds to it. place() and px() also need scale,
        // which stays 1 until readScreenMetrics runs.
        layout = room.findViewById<RelativeLayout>(R.id.RoomLayout)!!
        newsboard = LinearLayout(room).apply { orientation = LinearLayout.VERTICAL }
        newsboardframe = ScrollView(room).apply { setBackgroundColor(Color.rgb(40, 70, 50)); addView(newsboard) }
        place(newsboardframe, 80, 80, 560, 520, R.id.RoomNews)
        place(label(40f).apply { text = "News" }, 80, 20, 560, 60, View.NO_ID)
        todoList = label(30f)
        place(todoList, 80, 640, 460, 200, R.id.RoomTodo).setOnClickListener { start(Achievements::class.java) }
        poster = label(40f).apply { setBackgroundResource(R.drawable.picture_frame); gravity = Gravity.CENTER }
        place(poster, 720, 90, 300, 400, R.id.RoomPoster).setOnClickListener { start(Achievements::class.java) }
        radio = obj(R.id.RoomRadio, R.drawable.chartsicon, 1100, 380, 260, 200, true) { openCharts() }
        piano = obj(R.id.RoomKeyboard, R.drawable.instrumentpiano, 560, 760, 620, 300, true) { start(Main::class.java) }
        lessons = obj(R.id.RoomLessons, R.drawable.teacher, 1250, 700, 200, 260, true) { start(Lessons::class.java) }
        obj(R.id.RoomSettings, R.drawable.edit, 1750, 300, 120, 120, true) { start(Settings::class.java) }
        chat = obj(R.id.RoomChat, R.drawable.mailfriends, 1650, 880, 180, 180, true) { openChat() }
        waving1View = obj(R.id.RoomWaving1, R.drawable.thumbup, 1480, 440, 160, 160, false) { openChat() }
        // Both figures share one spot and start hidden.
        waving2View = obj(R.id.RoomWaving2, R.drawable.thumbup, 1480, 440, 160, 160, false) { openChat() }
        gift = obj(R.id.RoomGift, R.drawable.paket, 300, 1000, 200, 200, false) { claimGift() }
        statsError = obj(R.id.RoomStatsError, R.drawable.noconnection, 1800, 170, 70, 70, false) { Keyboard.startSyncTask() }

        // Level bar as in Achievements' level overlay: grey bar, blue progress, star with the level.
        val bar = RelativeLayout(room)
        fun barParams(w: Int) = RelativeLayout.LayoutParams(w, px(65)).apply { leftMargin = px(80); addRule(RelativeLayout.CENTER_VERTICAL) }
        bar.addView(ImageView(room).apply { setImageResource(R.drawable.greyprogress); scaleType = ImageView.ScaleType.FIT_XY }, barParams(px(500)))
        blueProgress = ImageView(room).apply { setImageResource(R.drawable.blueprogress); scaleType = ImageView.ScaleType.FIT_XY }
        // Starts 1 px wide; its full width is px(500), the grey bar's, which fetchAchievements and
        // claimGift pass on.
        bar.addView(blueProgress, barParams(1))
        // Later children draw on top, so the star and its texts cover the bar's left end.
        bar.addView(ImageView(room).apply { setImageResource(R.drawable.star) }, RelativeLayout.LayoutParams(px(130), px(130)))
        bar.addView(label(28f).apply { text = "Level"; gravity = Gravity.CENTER_HORIZONTAL }, RelativeLayout.LayoutParams(px(130), px(130)))
        levelText = label(50f).apply { gravity = Gravity.CENTER }
        bar.addView(levelText, RelativeLayout.LayoutParams(px(130), px(130)))
        pointsText = label(36f).apply { gravity = Gravity.CENTER }
        bar.addView(pointsText, RelativeLayout.LayoutParams(px(500), px(130)).apply { leftMargin = px(80) })
        levelBar = place(bar, 1300, 30, 600, 130, R.id.RoomLevel)
        levelBar.setOnClickListener { start(Achievements::class.java) }

        val coins = LinearLayout(room).apply { gravity = Gravity.CENTER_VERTICAL }
        coins.addView(ImageView(room).apply { setImageResource(R.drawable.coin) }, LinearLayout.LayoutParams(px(90), px(90)))
        goldText = label(60f).apply { setPadding(px(12), 0, 0, 0) }
        coins.addView(goldText)
        gold = place(coins, 960, 40, 300, 90, R.id.RoomGold)
        gold.setOnClickListener { start(Achievements::class.java) }

        NewsFetchThread().start()
    }

    /** An image object of the room at plan position x, y and size w, h, with its word on it; a tap runs onClick. */
    fun createObjectView(rm: RoomManager, resId: Int, x: Int, y: Int, w: Int, h: Int, onClick: Runnable, visible: Boolean, pulse: Boolean): View {
        // Objects without a word get an empty label.
        val word = rm.words[resId] ?: ""
        // The word's size fits it on one line across the object.
        val v = rm.label(Math.min(40f, w / (0.6f * Math.max(1, word.length)))).apply { text = word; gravity = Gravity.CENTER; setTextColor(Color.BLACK) }
        v.setBackgroundResource(resId)
        v.setOnClickListener { onClick.run() }
        v.visibility = if (visible) View.VISIBLE else View.GONE
        rm.place(v, x, y, w, h, View.NO_ID)
        if (pulse) rm.loop(rm.mainAnimations, ObjectAnimator.ofFloat(v, View.ALPHA, 1f, 0.5f, 1f).setDuration(1500))
        return v
    }

    fun openChat() = start(Chat::class.java)

    /** Shows the news rows, one item per row (HTML allowed); called from the fetch thread. */
    fun renderNews(rows: List<String>, board: LinearLayout, frame: ScrollView, append: Boolean) {
        // Posted because the fetch thread may not touch views.
        board.post {
            if (!append) board.removeAllViews()
            // Blank rows are skipped.
            for (row in rows) if (row.isNotBlank()) board.addView(label(28f).apply { text = Html.fromHtml(row); setPadding(px(16), px(8), px(16), px(8)) })
            frame.scrollTo(0, 0)
        }
    }

    fun readScreenMetrics() {
        val m = Resources.getSystem().displayMetrics
        // Example: 1080 x 2340 pixels gives 1080 / 1238 = 0.87, so the plan's height fits the
        // shorter side.
        scale = Math.min(m.widthPixels, m.heightPixels) / 1238f
    }

    /** Marks the level bar when this account's progress could not be synced (no server day); a tap syncs again. */
    fun showStatsError() {
        // Free build only, after a sync has stored a timestamp, while the server day is unknown
        // (-1).
        val failed = !Keyboard.isHighQuality() && Keyboard.getCacheTimestamp().toLong() != 0L && Keyboard.serverDay == -1
        statsError.visibility = if (failed) View.VISIBLE else View.GONE
    }

    fun restoreOrientation() {
        room.requestedOrientation = if (Keyboard.instance.isOrientationLocked) ActivityInfo.SCREEN_ORIENTATION_LOCKED else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }

    fun startAnimations() {
        paused = false
        // Stopped first so repeated calls never stack duplicate loops.
        stop(mainAnimations)
        loop(mainAnimations, ObjectAnimator.ofFloat(poster, View.ROTATION, 0f, 2f, -2f, 0f).setDuration(4000))
        loop(mainAnimations, ObjectAnimator.ofFloat(piano, View.SCALE_Y, 1f, 1.03f, 1f).setDuration(3000))
    }

    fun startIdleAnimations() {
        // Needs onCreateRoom first; the !! throws otherwise.
        for ((list, v) in listOf(bubbleAnimationsA to waving1View!!, bubbleAnimationsB to waving2View!!)) {
            stop(list)
            loop(list, ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0f, -15 * scale, 0f).setDuration(800))
        }
        stop(popupAnimations)
        // A 1 s shake, then a 1.5 s rest made by rotating from 0 to 0.
        loop(popupAnimations, ObjectAnimator.ofFloat(gift, View.ROTATION, 0f, 8f, -8f, 0f).setDuration(1000), ObjectAnimator.ofFloat(gift, View.ROTATION, 0f, 0f).setDuration(1500))
    }

    /** Gold and level bar from the stored progress (Keyboard.startSyncTask syncs it). */
    fun fetchAchievements() {
        goldText.text = "${Keyboard.gold}"
        // Adds 0 points; the call is made for the bar, level and points views it is given.
        Achievements.addLevelPoints(room, closeRunnables, 0, px(500), blueProgress, levelText, pointsText, 0)
    }

    /** The poster shows the player's rank in the rank's colour. */
    fun updatePoster() {
        Achievements.initRanks()
        val likes = Practice.likes
        poster.text = Achievements.Rank.nameFor(likes, Keyboard.daysPlayed.toInt())
        poster.setTextColor(Achievements.Rank.colorFor(likes, Keyboard.daysPlayed.toInt(), false))
    }

    /** The Pro build has no gold and no levels. */
    fun onResumeRoom() {
        levelBar.visibility = if (Keyboard.isHighQuality()) View.GONE else View.VISIBLE
        // Gold shows only when the level bar does.
        gold.visibility = levelBar.visibility
    }

    fun startLoadingThread() = FriendsLoadThread().start()

    /** Polls the chat (waving figures) on the room's handler, with a fresh delay. */
    fun attachHandler(h: Handler) {
        // Drops every pending post on h, so only one poller runs.
        h.removeCallbacksAndMessages(null)
        h.postDelayed(ChatRoomPoller(h), chatCooldown.toLong())
    }

    /** Pulses the first room object the player has not used yet. */
    fun resumeTutorial() {
        val g = Keyboard
        // The first unmet step wins, in this order.
        stage = when {
            g.keyPresses.toLong() == 0L -> 2
            g.lessonsMastered == 0 -> 3
            g.getKeyCodes().isEmpty() -> 4
            g.getCacheTimestamp().toLong() == 0L -> 6
            !g.isHighQuality() && Achievements.level < 2 -> 9
            else -> 0
        }
        if (stage == 0) return
        val v = when (stage) { 2 -> piano; 3 -> lessons; 4 -> radio; 6 -> chat; else -> levelBar }
        val set = AnimatorSet()
        set.play(ObjectAnimator.ofFloat(v, View.ALPHA, 1f, 0.4f, 1f).setDuration(1200))
        set.addListener(when (stage) {
            2 -> StateTwoAnimationListener(set)
            3 -> StateThreeAnimationListener(set)
            4 -> StateFourAnimationListener(set)
            6 -> StateSixAnimationListener(set)
            else -> StateNineAnimationListener(set)
        })
        // In mainAnimations, so startAnimations cancels this pulse; it must run after
        // startAnimations.
        mainAnimations.add(set)
        set.start()
    }

    /** On the first visit each object hops once, one after the other. */
    fun animateHints() {
        // Cleared before the skip so no sets from an earlier visit are kept.
        hintAnimators.fill(null)
        if (skipIntro) return
        val views = listOf(piano, lessons, radio, chat, poster, newsboardframe, levelBar, gold)
        for ((i, v) in views.withIndex()) {
            val set = AnimatorSet()
            set.play(ObjectAnimator.ofFloat(v, View.TRANSLATION_Y, 0f, -30 * scale, 0f).setDuration(400))
            if (i + 1 < hintAnimators.size) set.addListener(ChainedAnimationListener(i + 1))
            hintAnimators[i] = set
        }
        // Only the first hop starts here; the rest follow one after the other.
        hintAnimators[0]!!.start()
    }

    /** The open daily challenges and the daily gift (free build). */
    fun updateTodoList() {
        val g = Keyboard
        Achievements.checkChallenges()
        gift.visibility = if (!g.isHighQuality() && Achievements.isNewDayChallengeFlag()) View.VISIBLE else View.GONE
        val minutes = g.todayMinutes.toInt()
        val todo = ArrayList<String>()
        // With the server day unknown (-1) no challenge is listed. Minutes are capped: 14 minutes
        // shows 10/10 and 14/30.
        if (g.serverDay != -1 && g.lastDaily10Day() != g.serverDay) todo.add("Play 10 minutes today: ${Math.min(minutes, 10)}/10")
        if (g.serverDay != -1 && g.lastDaily30Day() != g.serverDay) todo.add("Play 30 minutes today: ${Math.min(minutes, 30)}/30")
        todoList.text = todo.joinToString("\n")
        todoList.visibility = if (todo.isEmpty()) View.GONE else View.VISIBLE
    }

    fun showRoomLayout() {
        layout.visibility = View.VISIBLE
    }

    /** A level reached since the last visit makes the level star jump with the level-up sound. */
    fun checkLevelUp() {
        if (Keyboard.isHighQuality()) return
        val level = Achievements.level
        // No jump on the first check (shownLevel 0) or when the level has not risen; 3 to 5 jumps
        // once.
        if (shownLevel in 1 until level) {
            if (lvlUpSoundId > 0) SoundManager.playSound(lvlUpSoundId)
            ObjectAnimator.ofFloat(levelText, View.SCALE_X, 1f, 1.6f, 1f).setDuration(800).start()
        }
        shownLevel = level
    }

    fun loadSoundsIfNeeded() {
        // loadSound returns the id of a sound that is already loaded.
        lvlUpSoundId = SoundManager.loadSound(room, R.raw.lvlup)
        coinSoundId = SoundManager.loadSound(room, R.raw.coins)
        jingleIds = listOf(R.raw.pianoc0, R.raw.pianoc, R.raw.pianoc2).map { SoundManager.loadSound(room, it) }
    }

    fun resumeRoomSetup() {
        if (openChartsOnResume) {
            openChartsOnResume = false
            openCharts()
        }
    }

    /** Plays one of the jingles unless silent start is set. */
    fun playRandomJingle() {
        // The isNotEmpty check keeps random() from throwing before loadSoundsIfNeeded has run.
        if (jingleIds.isNotEmpty() && Keyboard.getSilentStart() == 0) SoundManager.playSound(jingleIds.random())
    }

    /** Stops the chat poll and the looping animations, and resets the poll delay. */
    fun resetChat(room: Room) {
        paused = true
        chatCooldown = 2000
        // Views change on the UI thread, so this may be called from any thread.
        room.runOnUiThread {
            waving1View?.visibility = View.GONE
            waving2View?.visibility = View.GONE
        }
    }

    private fun openCharts() {
        chartTask = ChartPanel(room, null, null, closeRunnables, null, null)
        // The radio pulses once a chart plays; RadioPulseRunnable retries while eventMode <= 10.
        eventMode = 0
        handler.postDelayed(RadioPulseRunnable(handler), 500)
    }

    private fun claimGift() {
        // Hidden first so a second tap cannot claim the gift again.
        gift.visibility = View.GONE
        // Achievements passes these on to DailyRewardTask: level-up sound, coin sound, bar width.
        Achievements.animateLevelUp(room, closeRunnables, lvlUpSoundId, coinSoundId, Runnable { updateTodoList() }, goldText, px(500), blueProgress, levelText, pointsText)
    }

    private fun obj(id: Int, resId: Int, x: Int, y: Int, w: Int, h: Int, visible: Boolean, onClick: () -> Unit) =
        createObjectView(this, resId, x, y, w, h, Runnable(onClick), visible, false).apply { this.id = id }

    private fun start(c: Class<*>) = room.startActivity(Intent(room, c))

    /**
     * Truncates: 65 units at scale 0.87 gives 56 px.
     */
    private fun px(units: Int) = (units * scale).toInt()

    private fun place(v: View, x: Int, y: Int, w: Int, h: Int, id: Int): View {
        if (id != View.NO_ID) v.id = id
        layout.addView(v, RelativeLayout.LayoutParams(px(w), px(h)).apply { leftMargin = px(x); topMargin = px(y) })
        return v
    }

    private fun label(size: Float) = TextView(room).apply {
        // Sizes are in plan units: 40 at scale 0.87 is 34.8 px.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size * scale)
        setTextColor(Color.WHITE)
        typeface = Keyboard.standardFont
    }

    // Runs the animators one after the other, again and again while the room shows and paused is off.
    private fun loop(list: ArrayList<AnimatorSet>, vararg anims: Animator) {
        val set = AnimatorSet()
        set.playSequentially(*anims)
        set.addListener(ViewVisibilityRestarter(layout, set))
        list.add(set)
        set.start()
    }

    private fun stop(list: ArrayList<AnimatorSet>) {
        for (s in list) {
            // Listeners go first because cancel() also reports the end to them, which would
            // restart the loop.
            s.removeAllListeners()
            s.cancel()
        }
        list.clear()
    }
}
