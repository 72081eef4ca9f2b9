package org.obvibex.keyboard

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import android.widget.RelativeLayout
import app.popup.AppUtils
import app.popup.PopupDialog
import app.popup.SoundManager
import org.obvibex.keyboardfree.R

/**
 * The keyboard screen: the KeyboardWidget full screen. When Lessons has chosen a lesson
 * (Keyboard's chosenLesson), the lesson's song plays, the user plays it back, and the attempt is
 * scored, saved as the lesson's progress and rewarded with level points.
 */
class Main : Activity() {
    private lateinit var widget: KeyboardWidget
    private val handler = Handler(Looper.getMainLooper())
    private var lesson: Lessons.Lesson? = null
    private var expected = listOf<Float>()
    private val played = ArrayList<Float>()
    private var accompaniment: EventRecorder? = null
    private var resumeTime = 0L
    private val endTurn = Runnable { score() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        val s = Keyboard.settings
        s.initActivity(this)
        widget = KeyboardWidget(this)
        // Popups attach to the first child of the content view, so the widget sits in a layout.
        setContentView(RelativeLayout(this).apply { addView(widget, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)) })
        val index = s.getChosenLesson()
        // Cleared at once so a later visit opens the plain keyboard; index 0 means no lesson.
        s.setChosenLesson(0)
        // An index outside the list leaves the plain keyboard with no lesson.
        if (index > 0 && index < Lessons.lessons.size) {
            val l = Lessons.lessons[index]
            lesson = l
            widget.setLesson(l.offset, l.spacing, l.tone)
            widget.hint = l.title
            PopupDialog(this, widget.closelist, "<b>" + l.title + "</b><br><br>" + l.description, s.getResourceString(R.string.Start), Runnable { demo(l) })
        }
    }

    // Key notes are on channels 1..99 of each 1000 block; the other channels accompany them.
    private fun isKey(e: EventRecorder.RecordedEvent) = e.channel > 0 && AppUtils.positiveModulo(e.channel, 1000) < 100

    private fun demo(l: Lessons.Lesson) {
        val player = widget.recorder[1]
        try {
            player.loadFromUri(this, "", "", l.resId)
        } catch (e: Exception) {
            AppUtils.log("Lesson: cannot load the song: $e")
            return
        }
        // The pitches of the key notes in song order; accompaniment notes are left out.
        expected = player.events.filter { it.type == SoundThread.JobType.PLAY && isKey(it) }.map { it.pitchValue }
        widget.hint = l.title
        play(l, l.repeats)
    }

    // The song plays `repeats` times with its keys lit, then it is the user's turn.
    private fun play(l: Lessons.Lesson, times: Int) {
        val player = widget.recorder[1]
        // The end callback goes to the UI thread before the next round or the turn starts; times
        // 1, or repeats 0, plays once.
        player.play(Runnable { runOnUiThread { if (times > 1) play(l, times - 1) else turn(l) } }, null, false, widget)
        widget.startRecorder(player)
    }

    /**
     * The user's turn ends once as many notes as the song has are played, or after holdTime
     * seconds without a note. Accompanied lessons play their accompaniment along.
     */
    private fun turn(l: Lessons.Lesson) {
        played.clear()
        widget.hint = if (l.titleAlt != "") l.titleAlt else "Your turn!"
        if (l.accompanied) accompaniment = EventRecorder(this, Keyboard.settings.getSoundThread(), 0).apply {
            copyFrom(widget.recorder[1])
            // The copy keeps only the accompaniment, so the keys are left to the user.
            events.removeAll { isKey(it) }
            play(null, null, false, null)
        }
        // Each note restarts the wait: 500 ms once enough notes are in, otherwise holdTime
        // seconds.
        widget.onNote = { note ->
            played.add(note)
            handler.removeCallbacks(endTurn)
            handler.postDelayed(endTurn, if (played.size >= expected.size) 500L else l.holdTime * 1000L)
        }
        // The first note gets 10 seconds more than holdTime.
        handler.postDelayed(endTurn, l.holdTime * 1000L + 10000L)
        widget.invalidate()
    }

    private fun score() {
        val l = lesson ?: return
        // Notes after the score no longer count.
        widget.onNote = null
        accompaniment?.stopRecording()
        accompaniment = null
        // Longest common subsequence of the song's and the played notes: wrong, missing and extra
        // notes lower the score.
        val n = expected.size
        val m = played.size
        val d = Array(n + 1) { IntArray(m + 1) }
        for (i in 1..n) for (j in 1..m)
            d[i][j] = if (expected[i - 1] == played[j - 1]) d[i - 1][j - 1] + 1 else Math.max(d[i - 1][j], d[i][j - 1])
        // Integer percent over the longer list: 10 song notes, 12 played, 9 in common gives 100 *
        // 9 / 12 = 75. A song without key notes scores 0.
        val percent = if (n == 0) 0 else 100 * d[n][m] / Math.max(n, m)
        val s = Keyboard.settings
        s.sendAsync("Lesson", "Score " + l.title + " " + percent)
        val old = l.progress
        // Only a better score is stored, so progress never drops.
        if (percent > old) {
            l.progress = percent
            // Lessons mastered, counted as AchievementsSyncThread does.
            Keyboard.setLessonsMastered(Lessons.lessons.count { it.progress == 100 })
            // The lesson level's points, in proportion to the progress gained.
            val points = l.level.unlockCount * (percent - old) / 100
            // Example: unlockCount 200, progress 40 to 70 gives 200 * 30 / 100 = 60 points.
            if (points > 0) Achievements.addLevelPoints(this, widget.closelist, points, 0, null, null, null, SoundManager.loadSound(this, R.raw.lvlup))
            s.saveSettings("Lesson", false)
        }
        widget.hint = l.title + ": " + percent + "%"
        widget.invalidate()
        PopupDialog(this, widget.closelist, "<b>" + l.title + ": " + percent + "%</b>", s.getResourceString(R.string.LessonRepeat), Runnable { demo(l) },
            s.getResourceString(R.string.OK), Runnable { finish() })
    }

    override fun onResume() {
        super.onResume()
        val s = Keyboard.settings
        Keyboard.registerCloseList(this, widget.closelist)
        resumeTime = AppUtils.elapsedRealtime()
        // Guitar minutes count from here (KeyboardDisplay restarts the clock on a change).
        if (s.getSampleSize() == Instruments.guitarIndex || s.getSelectedCount() == Instruments.guitarIndex) s.setGuitarStart(resumeTime)
        widget.layoutKeys()
    }

    override fun onPause() {
        super.onPause()
        val s = Keyboard.settings
        val now = AppUtils.elapsedRealtime()
        // A lesson ends when the screen is left.
        handler.removeCallbacks(endTurn)
        accompaniment?.stopRecording()
        // A lesson cannot resume, so its screen closes.
        if (lesson != null) finish()
        widget.stop()
        if (s.getSampleSize() == Instruments.guitarIndex || s.getSelectedCount() == Instruments.guitarIndex)
            s.setGuitarTime(s.getGuitarTime() + now - s.getGuitarStart())
        Keyboard.updateLastPlayTime()
        // Whole seconds; the remainder of each visit is dropped.
        s.setKeyboardSeconds(s.getKeyboardSeconds() + ((now - resumeTime) / 1000).toInt())
        s.saveSettings("Main", false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Keyboard.consumeActivityResult(this, requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        val c = widget.closelist
        // Back closes the newest popup first, and only leaves the screen when none is open.
        if (c.size > 0) c[c.size - 1].run() else super.onBackPressed()
    }
}
