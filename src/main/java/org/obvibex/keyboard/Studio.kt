/*
 * Edits a saved recording on screen. onCreate builds a toolbar above a scrolling grid, and
 * loadFile reads a recording on a background thread running a LoadFileTask. updateGroups then
 * sorts the PLAY events into layers, and redrawEvents draws the beat grid with one view per note.
 * Each note view carries its RecordedEvent as its tag, so selecting, dragging and the toolbar
 * dialogs change the events in recorder.events directly, then call setChanged and redrawEvents.
 * The dialogs edit targets(): the selected notes, else the highlighted layer. The settings
 * listeners call back into the companion methods, which cycle values, preview a note on the
 * SoundThread and shift pitches.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.FileProvider
import app.ads.FadeSettingsClickListener
import app.ads.RotoSettingsClickListener
import app.ads.StrengthClickListener
import app.ads.StudioLabelClickListener
import app.ads.VibraSettingsClickListener
import app.popup.AppUtils
import app.popup.CountryHelper
import app.popup.PopupDialog
import app.popup.PopupMenu
import app.popup.SlideInPanel
import java.io.File
import java.io.FileInputStream
import kotlin.jvm.internal.Ref
import org.obvibex.keyboardfree.R

/**
 * The recording editor. A saved recording is shown as one layer per instrument (and channel
 * block: keys, drums, bass) with its notes on a beat grid at the song's loop tempo. Notes are
 * selected by tapping and moved in time with the drag button; the toolbar changes their effects,
 * strength and pitch, the layer's volume and the loop tempo, plays the song and saves it back.
 */
class Studio : Activity() {
    /**
     * One layer. block is the channel divided by 1000 and rounded down, and inGroup matches the
     * instrument by identity. updateGroups fills count, low and high from the layer's PLAY events.
     * low and high start at the opposite extremes, so the first pitch sets both; pitches 60 and 67
     * give low 60 and high 67.
     */
    class GroupStats(val block: Int, val instrument: Instruments.Instrument?) {
        var count = 0
        var low = Float.MAX_VALUE
        var high = -Float.MAX_VALUE
    }

    /** The play position, a line over all layers. */
    class Timeline(c: Context) : View(c) {
        /**
         * -1 hides the line, since onDraw only draws for pos of 0 or more. tick sets it as an x in
         * pixels inside the grid layout.
         */
        var pos = -1f
        private val paint = Paint().apply { color = Color.RED; strokeWidth = 3f }

        fun reset() {
            pos = -1f
            invalidate()
        }

        override fun onDraw(c: Canvas) {
            if (pos >= 0) c.drawLine(pos, 0f, pos, height.toFloat(), paint)
        }
    }

    /**
     * Holds the loaded events, both tempos and playback, and plays through the keyboard's sound
     * thread.
     */
    private lateinit var recorder: EventRecorder
    private lateinit var layout: RelativeLayout
    /**
     * The grid layout: row views, beat lines, bar numbers, note views, the timeline and the drag
     * button, each placed by x and y.
     */
    private lateinit var entity: RelativeLayout
    /**
     * Layer names beside the grid. Child 0 is a spacer, so child i + 1 belongs to row i.
     */
    private lateinit var labels: LinearLayout
    private lateinit var timeline: Timeline
    private lateinit var playButton: Button
    private lateinit var saveButton: Button
    private lateinit var status: TextView
    private lateinit var tempoText: TextView
    private lateinit var tempoBar: SeekBar
    lateinit var dragbutton: View
    /**
     * Parallel lists filled by openFileList: the same index gives one file's URI and its name.
     */
    var fileuris = ArrayList<String>()
    var filenames = ArrayList<String>()
    /**
     * Never empty, because updateGroups adds an empty layer when a recording has no PLAY events.
     */
    var groups: List<GroupStats> = listOf(GroupStats(0, null))
    /**
     * An index into groups, which updateGroups resets to 0 when the layers shrink below it.
     */
    private var highlighted = 0
    /**
     * Note views in the order they were tapped; the last one decides where the drag button sits.
     */
    private val selectedViews = ArrayList<View>()
    private val eventViews = ArrayList<View>()
    private val rowViews = ArrayList<View>()
    /**
     * Close actions of the open popups; back runs the newest one first.
     */
    private val closelist = ArrayList<Runnable>()
    /**
     * Milliseconds per beat; 500 is 120 beats a minute. setPlayOffset keeps it at 1 or more, so
     * ticksToDistance never divides by zero.
     */
    private var playOffset = 500L
    private var gridWidth = 0
    private var changed = false
    private var pendingName = ""
    private var pendingTitle = ""
    private var sourceName = ""
    private var sourceTag = ""
    /**
     * The right end of the last selected note in left-to-right coordinates, read through the
     * getters by DragButtonLayoutListener.
     */
    private var dragStartX = 0f
    private var dragStartY = 0f
    /**
     * rawX at ACTION_DOWN and each moving view's x at that moment; moves add the finger's offset
     * to these.
     */
    private var downX = 0f
    private var dragFrom = listOf<Float>()
    /**
     * The song length plus one beat, in milliseconds; tick stops the line there.
     */
    private var playEnd = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val s = Keyboard.settings
        s.initActivity(this)
        recorder = EventRecorder(this, s.getSoundThread(), 0)
        layout = RelativeLayout(this)
        layout.id = R.id.StudioLayout
        layout.setBackgroundColor(Color.rgb(38, 38, 44))
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        layout.addView(column, RelativeLayout.LayoutParams(-1, -1))

        val bar = LinearLayout(this)
        bar.gravity = Gravity.CENTER_VERTICAL
        // The toolbar scrolls sideways, since it holds more controls than a screen width.
        column.addView(HorizontalScrollView(this).apply { addView(bar) })
        button(bar, "Open") { openFileList(it) }
        playButton = button(bar, "▶") { togglePlay() }
        saveButton = button(bar, "Save") { save() }
        button(bar, "Share") { shareFile()?.let { share(it) } }
        button(bar, "Open with") { shareFile()?.let { AppUtils.openFileWithChooser(this, it.path) } }
        button(bar, "Rotation") { effectDialog(0) }
        button(bar, "Vibration") { effectDialog(1) }
        button(bar, "Fade") { effectDialog(3) }
        button(bar, "Strength") { strengthDialog() }
        button(bar, "Pitch") { pitchDialog() }
        button(bar, "Volume") { volumeDialog() }
        tempoText = text(bar, "")
        tempoBar = SeekBar(this)
        // Tempo range 20 to 300. SeekBar.min can only be set from API 26, so older devices let the
        // bar reach 0.
        tempoBar.max = 300
        if (Build.VERSION.SDK_INT >= 26) tempoBar.min = 20
        bar.addView(tempoBar, dp(160), -2)
        status = text(bar, "")

        val scroll = ScrollView(this)
        column.addView(scroll, LinearLayout.LayoutParams(-1, 0, 1f))
        val area = LinearLayout(this)
        scroll.addView(area)
        labels = LinearLayout(this)
        labels.orientation = LinearLayout.VERTICAL
        // Names sit in a fixed 100 dp column and the grid beside them scrolls sideways; the
        // ScrollView moves both together vertically.
        area.addView(labels, dp(100), -2)
        entity = RelativeLayout(this)
        area.addView(HorizontalScrollView(this).apply { addView(entity) })
        timeline = Timeline(this)
        // Has no parent yet. rebuildLayers adds it to the grid after each removeAllViews.
        dragbutton = text(null, "⇔")
        dragbutton.setBackgroundColor(Color.rgb(255, 200, 0))
        dragbutton.setOnTouchListener { _, m -> drag(m); true }
        setContentView(layout)

        // Order matters here. groups must be filled before redrawEvents(true) builds the grid from
        // them, and setChanged needs saveButton, which is created above.
        updateGroups()
        redrawEvents(true)
        highlightGroup(groups[0])
        setChanged(false)
        // Set after the first rebuildLayers, so setting progress there reaches no listener yet.
        tempoBar.setOnSeekBarChangeListener(TempoSeekListener(tempoText, this))
        // A global layout listener, so it runs after a layout pass, once the views have sizes.
        layout.viewTreeObserver.addOnGlobalLayoutListener(LoadFromMemoryListener(layout, this))
    }

    override fun onResume() {
        super.onResume()
        Keyboard.settings.registerCloseList(this, closelist)
    }

    override fun onPause() {
        super.onPause()
        // Playback does not go on while the editor is in the background.
        if (recorder.playing.get()) recorder.interruptPlayback()
    }

    override fun onBackPressed() {
        // Back closes the newest popup first. With unsaved edits it asks instead: Yes saves and
        // finishes, No finishes without saving. Otherwise it leaves normally.
        if (closelist.isNotEmpty()) closelist[closelist.size - 1].run()
        else if (changed) PopupDialog(this, closelist, "Save the changes to $pendingName?", Keyboard.settings.getResourceString(R.string.yes),
            Runnable { save(); finish() }, Keyboard.settings.getResourceString(R.string.no), Runnable { finish() })
        else super.onBackPressed()
    }

    fun getRecorder() = recorder
    fun getTimeline() = timeline
    fun getSelectedViews(): MutableList<View> = selectedViews
    fun getEntityLayout(): View = entity
    fun getDragStartX() = dragStartX
    fun getDragStartY() = dragStartY
    fun getSourceName() = sourceName
    fun getSourceTag() = sourceTag
    fun setPendingName(name: String) { pendingName = name }
    fun setPendingTitle(title: String) { pendingTitle = title }

    /** Milliseconds per beat of the grid. */
    fun setPlayOffset(ms: Long) { playOffset = ms.coerceAtLeast(1) }

    /** Milliseconds of the song to beats of the grid. */
    fun ticksToDistance(ms: Long) = ms.toFloat() / playOffset

    /** Beats per bar: the metronome's, else 4. */
    fun getSequenceCount() = Keyboard.settings.getFrameCount().let { if (it > 0) it else 4 }

    /**
     * Save is enabled only with edits and a name to save under; an empty pendingName keeps it off.
     */
    fun setChanged(b: Boolean) {
        changed = b
        saveButton.isEnabled = b && pendingName != ""
    }

    /** Loads a recording (name, and its document URI from Android 10 on) once the UI is free. */
    fun postTextMessage(name: String, uri: String) {
        // Posting runs the load after the UI work already queued, with the name and URI passed on
        // unchanged.
        layout.post { loadFile(name, uri) }
    }

    fun loadFile(name: String, uri: String) {
        // Stops playback first, since the events are about to be replaced.
        if (recorder.playing.get()) recorder.interruptPlayback()
        // The loading panel may stay up for 60 seconds. It goes to the task along with the
        // blocker.
        val pop = SlideInPanel(this, Keyboard.settings.createDefaultTextView(this, "Loading $name…"), 5, 60000, SlideInPanel.bottomPosition)
        // Takes the touches until the file is shown.
        val blocker = View(this)
        // Clickable, so it takes the taps itself instead of letting them reach the grid below.
        blocker.isClickable = true
        layout.addView(blocker, RelativeLayout.LayoutParams(-1, -1))
        val task = LoadFileTask(uri, this, name, pop, blocker)
        // The file is read off the UI thread.
        Thread { task() }.start()
    }

    /** One layer per instrument and channel block (keys 0, drums 1, bass 2) of the PLAY events. */
    fun updateGroups() {
        val list = ArrayList<GroupStats>()
        // Locked on the events list, the same lock drag holds while it sorts.
        synchronized(recorder.events) {
            for (e in recorder.events) if (e.type == SoundThread.JobType.PLAY) {
                // A note goes to the first matching layer, else to a new one, so layers appear in
                // the order their first note appears. Channel 1005 is block 1, and floorDiv puts
                // channel -5 in block -1, not 0.
                val g = list.firstOrNull { inGroup(e, it) } ?: GroupStats(e.channel.floorDiv(1000), e.instrumentOne).also { list.add(it) }
                g.count++
                g.low = Math.min(g.low, e.pitchValue)
                g.high = Math.max(g.high, e.pitchValue)
            }
        }
        // An empty recording still shows one layer.
        if (list.isEmpty()) list.add(GroupStats(0, null))
        groups = list
        // Keeps highlighted a valid index after a reload with fewer layers.
        if (highlighted >= list.size) highlighted = 0
    }

    /** Clears the grid and lays out count beats of empty layers with their names. */
    fun rebuildLayers(count: Int) {
        // Grid width in pixels: 16 beats at 28 dp each are 448 dp.
        gridWidth = count * dp(BEAT)
        entity.removeAllViews()
        eventViews.clear()
        selectedViews.clear()
        rowViews.clear()
        labels.removeAllViews()
        // The spacer is as tall as the bar number strip, so the labels line up with the rows.
        labels.addView(View(this), -1, dp(TOP))
        // FrameLayout params, because the grid's parent is a HorizontalScrollView, which is a
        // FrameLayout.
        entity.layoutParams = FrameLayout.LayoutParams(gridWidth, dp(TOP) + groups.size * dp(ROW))
        for ((i, g) in groups.withIndex()) {
            val row = View(this)
            row.y = (dp(TOP) + i * dp(ROW)).toFloat()
            // A tap on an empty part of a row highlights its layer; note views above the row take
            // their own taps.
            row.setOnClickListener { highlightGroup(g) }
            entity.addView(row, gridWidth, dp(ROW))
            rowViews.add(row)
            val label = text(labels, (g.instrument?.getName() ?: "") + " (" + g.count + ")")
            label.layoutParams = LinearLayout.LayoutParams(-1, dp(ROW))
            label.setOnClickListener { highlightGroup(g) }
        }
        // The timeline spans all rows and is added after them, so it draws on top.
        entity.addView(timeline, gridWidth, dp(TOP) + groups.size * dp(ROW))
        entity.addView(dragbutton, -2, -2)
        // Hidden until a note is selected; updateDragButton shows it.
        dragbutton.visibility = View.GONE
        colorRows()
        tempoBar.progress = recorder.loopTempo
        tempoText.text = "" + recorder.loopTempo
    }

    /** A line per beat, a stronger one and the bar number at each bar. */
    fun createBeatBalken(count: Int) {
        // seq is beats per bar. Lines fall on every beat from 0 to count inclusive, so count beats
        // get count + 1 lines.
        val seq = getSequenceCount()
        val h = dp(TOP) + groups.size * dp(ROW)
        for (b in 0..count) {
            val line = View(this)
            val w = if (b % seq == 0) dp(2) else 1
            line.setBackgroundColor(if (b % seq == 0) Color.rgb(150, 150, 160) else Color.rgb(80, 80, 90))
            line.x = lx((b * dp(BEAT)).toFloat(), w.toFloat())
            entity.addView(line, w, h)
            // No number after the last line, so 12 beats with seq 4 label bars 1 to 3.
            if (b % seq == 0 && b < count) {
                val number = text(entity, "" + (b / seq + 1))
                // The number sits 3 dp right of the bar line. The width passed to lx only matters
                // in right-to-left layouts.
                number.x = lx((b * dp(BEAT) + dp(3)).toFloat(), dp(BEAT).toFloat())
            }
        }
    }

    /**
     * Draws a view per note: x is its start, width its length up to the STOP, y its pitch within
     * the layer. With tempoChanged the grid follows the loop tempo first. The selection is kept.
     */
    fun redrawEvents(tempoChanged: Boolean) {
        // The tags are kept, not the views, because the views are rebuilt. Below, the new view of
        // each chosen event is selected again.
        val chosen = selectedViews.map { it.tag }
        if (tempoChanged) {
            // A loop tempo of 120 gives 500 ms a beat. Taking the max with 1 keeps a tempo of 0
            // from dividing by zero.
            setPlayOffset((60000.0 / Math.max(recorder.loopTempo, 1)).toLong())
            // The song's length in beats plus two bars of room, and at least three bars. A 6000 ms
            // song at 500 ms a beat and 4 beats a bar gets 12 + 8 = 20 beats.
            val count = Math.max((ticksToDistance(recorder.getLength().toLong()) + getSequenceCount() * 2).toInt(), getSequenceCount() * 3)
            rebuildLayers(count)
            createBeatBalken(count)
        }
        for (v in eventViews) entity.removeView(v)
        eventViews.clear()
        selectedViews.clear()
        // Times are stretched by recordedTempo over tempo. Recorded at 120 and played at 100 gives
        // 1.2, so a note at 1000 ms is drawn at 1200 ms.
        val scale = recorder.recordedTempo / recorder.tempo.toFloat()
        // A copy, so stopOf reads a list that cannot change while the notes are drawn.
        val events = ArrayList(recorder.events)
        for ((i, e) in events.withIndex()) {
            if (e.type != SoundThread.JobType.PLAY) continue
            val row = groups.indexOfFirst { inGroup(e, it) }
            if (row < 0) continue
            val g = groups[row]
            // A note without its STOP has zero length and gets the minimum width.
            val end = stopOf(events, i)?.time ?: e.time
            // At least 6 dp wide, so short notes stay tappable. 250 ms at 500 ms a beat and 28 dp
            // a beat is 14 dp.
            val w = Math.max(ticksToDistance(((end - e.time) * scale).toLong()) * dp(BEAT), dp(6).toFloat())
            val v = View(this)
            v.tag = e
            v.x = lx(ticksToDistance((e.time * scale).toLong()) * dp(BEAT), w)
            // 0 at the layer's highest pitch and 1 at its lowest; a layer of one pitch is centred
            // at 0.5. With low 60, high 72 and pitch 69 it is 0.25.
            val rel = if (g.high > g.low) (g.high - e.pitchValue) / (g.high - g.low) else 0.5f
            // Higher pitches sit higher in the row, with 2 dp kept free above and below.
            v.y = dp(TOP) + row * dp(ROW) + dp(2) + rel * (dp(ROW) - dp(NOTE) - dp(4))
            v.setBackgroundColor(NOTE_COLOR)
            v.setOnClickListener { select(it, !selectedViews.contains(it)) }
            entity.addView(v, w.toInt(), dp(NOTE))
            eventViews.add(v)
            // update is false here, so the drag button is placed once, after the loop.
            if (chosen.contains(e)) select(v, true, false)
        }
        // The note views were added after these two, so both are raised again to draw above the
        // notes.
        timeline.bringToFront()
        dragbutton.bringToFront()
        updateDragButton()
    }

    /** Makes gs the layer that the toolbar edits when no note is selected. */
    fun highlightGroup(gs: GroupStats) {
        // indexOf is -1 for a layer no longer in groups, and the max turns that into layer 0.
        highlighted = Math.max(groups.indexOf(gs), 0)
        // Loops over a copy, because select removes views from selectedViews.
        for (v in ArrayList(selectedViews)) select(v, false)
        colorRows()
        updateDragButton()
    }

    private fun colorRows() {
        for ((i, v) in rowViews.withIndex())
            v.setBackgroundColor(if (i == highlighted) Color.rgb(70, 70, 95) else if (i % 2 == 0) Color.rgb(48, 48, 54) else Color.rgb(42, 42, 48))
        // Starts at 1 to skip the spacer, so label i belongs to row i - 1.
        for (i in 1 until labels.childCount)
            (labels.getChildAt(i) as TextView).setTextColor(if (i - 1 == highlighted) Color.rgb(255, 200, 0) else Color.WHITE)
    }

    private fun select(v: View, on: Boolean, update: Boolean = true) {
        if (on) selectedViews.add(v) else selectedViews.remove(v)
        v.setBackgroundColor(if (on) Color.rgb(255, 140, 0) else NOTE_COLOR)
        if (update) updateDragButton()
    }

    // The drag button sits at the end of the last selected note (DragButtonLayoutListener).
    private fun updateDragButton() {
        val last = selectedViews.lastOrNull()
        if (last != null) {
            val w = last.layoutParams.width
            // The note's right end in left-to-right coordinates. In right-to-left layouts last.x
            // is mirrored, and gridWidth - last.x - w undoes that.
            dragStartX = (if (CountryHelper.ltr) last.x else gridWidth - last.x - w) + w
            dragStartY = last.y + dp(NOTE)
        }
        dragbutton.visibility = if (last == null) View.GONE else View.VISIBLE
        status.text = if (last == null) "" else "" + selectedViews.size + " notes"
        // The listener places the button after the next layout pass, once the views have their
        // sizes.
        entity.viewTreeObserver.addOnGlobalLayoutListener(DragButtonLayoutListener(entity, this))
        entity.requestLayout()
    }

    /** Dragging the button moves the selected notes in time, snapped to quarter beats. */
    private fun drag(m: MotionEvent) {
        // The button moves along with the notes.
        val moving = selectedViews + dragbutton
        when (m.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = m.rawX
                dragFrom = moving.map { it.x }
            }
            // Views move only when ACTION_DOWN recorded a start for each one, so a selection that
            // changed mid-gesture is left alone. The views follow the raw finger, unmirrored.
            MotionEvent.ACTION_MOVE -> if (dragFrom.size == moving.size) for ((i, v) in moving.withIndex()) v.x = dragFrom[i] + m.rawX - downX
            MotionEvent.ACTION_UP -> {
                // In right-to-left layouts, moving the finger left moves the notes later.
                val d = if (CountryHelper.ltr) m.rawX - downX else downX - m.rawX
                // Snaps to quarter beats: 35 dp at 28 dp a beat is 1.25 beats, which is 5
                // quarters, so 1.25 beats.
                val beats = Math.round(d / dp(BEAT) * 4) / 4f
                // Each note's STOP moves with it, so the note keeps its length.
                val notes = withStops(selectedViews.map { it.tag as EventRecorder.RecordedEvent })
                // Beats back to recorded time, the inverse of scale in redrawEvents: 1.25 beats at
                // 500 ms, with tempo 100 and recorded tempo 120, is 520 ms.
                var dt = (beats * playOffset * recorder.tempo / recorder.recordedTempo).toLong()
                // Nothing moves before 0: at most, the earliest moving event lands on time 0.
                dt = Math.max(dt, -(notes.minOfOrNull { it.time } ?: 0L))
                if (dt != 0L) {
                    for (e in notes) e.time += dt
                    // Keeps the events in time order, which stopOf needs to find the next STOP.
                    synchronized(recorder.events) { recorder.events.sortBy { it.time } }
                    setChanged(true)
                }
                // A real move can change the song length, so the grid is rebuilt; otherwise the
                // views snap back.
                redrawEvents(dt != 0L)
            }
            MotionEvent.ACTION_CANCEL -> redrawEvents(false)
        }
    }

    /** The notes that the toolbar edits: the selected ones, else those of the highlighted layer. */
    private fun targets(): List<EventRecorder.RecordedEvent> =
        if (selectedViews.isNotEmpty()) selectedViews.map { it.tag as EventRecorder.RecordedEvent }
        else groups.getOrNull(highlighted)?.let { g -> recorder.events.filter { inGroup(it, g) } } ?: listOf()

    /**
     * Only PLAY events belong to a layer, and the instrument must be the same object, not just an
     * equal one.
     */
    private fun inGroup(e: EventRecorder.RecordedEvent, g: GroupStats) =
        e.type == SoundThread.JobType.PLAY && e.channel.floorDiv(1000) == g.block && e.instrumentOne === g.instrument

    // The STOP that ends the note at index i: the next one of its channel and pitch.
    private fun stopOf(events: List<EventRecorder.RecordedEvent>, i: Int): EventRecorder.RecordedEvent? {
        val e = events[i]
        for (j in i + 1 until events.size) {
            val s = events[j]
            // A PLAY of the same channel and pitch before any STOP means this note has no STOP of
            // its own.
            if (s.channel == e.channel && s.pitchValue == e.pitchValue && (s.type == SoundThread.JobType.STOP || s.type == SoundThread.JobType.PLAY))
                return if (s.type == SoundThread.JobType.STOP) s else null
        }
        return null
    }

    private fun withStops(notes: List<EventRecorder.RecordedEvent>): List<EventRecorder.RecordedEvent> {
        val events = ArrayList(recorder.events)
        // The notes come first, then the STOP found for each; a note without one adds nothing.
        return notes + notes.mapNotNull { stopOf(events, events.indexOf(it)) }
    }

    // Left-to-right x to the view's x; mirrored in right-to-left layouts.
    private fun lx(x: Float, w: Float) = if (CountryHelper.ltr) x else gridWidth - x - w

    private fun togglePlay() {
        if (recorder.playing.get()) {
            recorder.interruptPlayback()
            return
        }
        // tick measures elapsed time from this start time.
        recorder.playbackPosition = AppUtils.elapsedRealtime()
        // The line stops one beat past the song's end.
        playEnd = recorder.getLength().toLong() + playOffset
        recorder.play(null, null, false, layout)
        // tick posts itself again every 40 ms while the song plays.
        layout.post(tick)
    }

    private val tick = object : Runnable {
        override fun run() {
            // playing is read once per run, so the line and the button show the same state.
            val playing = recorder.playing.get()
            // Until the instruments are loaded the start time is not set yet; the line stays in the song.
            timeline.pos = if (playing) lx(ticksToDistance(Math.min(AppUtils.elapsedRealtime() - recorder.playbackPosition, playEnd)) * dp(BEAT), 0f) else -1f
            timeline.invalidate()
            playButton.text = if (playing) "■" else "▶"
            // Once playing is false the chain ends, leaving the line hidden and ▶ shown.
            if (playing) layout.postDelayed(this, 40)
        }
    }

    private fun save() {
        // Saves by name under the recordings folder, with pendingTitle passed along. The && skips
        // saving when the name is empty.
        val ok = pendingName != "" && recorder.saveToFile("MusicKeyboard/Recordings/$pendingName.sav", pendingTitle)
        // Only success clears changed, so Save stays enabled after a failure.
        if (ok) setChanged(false)
        message(if (ok) "Saved: $pendingName" else "Could not save $pendingName")
    }

    /** A copy of the loaded recording's file in the cache, which the FileProvider hands to other apps. */
    private fun shareFile(): File? {
        if (pendingName == "") return null
        val out = File(cacheDir, "$pendingName.sav")
        // When getColumnCount is at least getSdkThreshold, pendingTitle is opened as a content
        // URI; otherwise the file is read from external storage by name.
        try {
            val s = Keyboard.settings
            val input = if (s.getColumnCount() >= s.getSdkThreshold()) contentResolver.openInputStream(Uri.parse(pendingTitle))!!
                else FileInputStream(File(Environment.getExternalStorageDirectory(), "MusicKeyboard/Recordings/$pendingName.sav"))
            // use closes both streams, even when the copy fails.
            input.use { i -> out.outputStream().use { i.copyTo(it) } }
        } catch (e: Exception) {
            // Any failure, a null stream included, shows the message and returns null, so Share
            // and Open with do nothing.
            message("Could not read $pendingName: $e")
            return null
        }
        return out
    }

    /** Sends the copy as what it is, the app's song text (AppUtils.shareAudioFile types every file audio/mp3). */
    private fun share(file: File) {
        // The subject is the name, the text is the file name, and the stream is a content URI that
        // the app's FileProvider serves for the cache copy.
        val share = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, pendingName).putExtra(Intent.EXTRA_TEXT, "$pendingName.sav")
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "$packageName.provider", file))
        startActivity(Intent.createChooser(share, "Share by..."))
    }

    private fun openFileList(anchor: View) {
        // A pair of URIs and names in matching order.
        val lists = Keyboard.settings.collectRecordingFiles(this)
        fileuris = lists.first
        filenames = lists.second
        // Returns message's Unit: no menu is shown for an empty list.
        if (filenames.isEmpty()) return message("No recordings yet.")
        val menu = PopupMenu(this, anchor, closelist)
        for (i in filenames.indices) menu.addItem(Keyboard.settings.createSizedTextView(this, filenames[i], 5.0), Runnable {
            // With unsaved edits, open runs only after Yes to Discard; No does nothing.
            val open = Runnable {
                // LoadSelectedOnLayoutListener reads these through the getters after the next
                // layout pass.
                sourceName = filenames[i]
                sourceTag = fileuris[i]
                layout.viewTreeObserver.addOnGlobalLayoutListener(LoadSelectedOnLayoutListener(layout, this))
                layout.requestLayout()
            }
            if (changed) PopupDialog(this, closelist, "Discard the changes to $pendingName?", Keyboard.settings.getResourceString(R.string.yes), open,
                Keyboard.settings.getResourceString(R.string.no), null)
            else open.run()
        })
    }

    // kind: 0 rotation (effectOne), 1 vibration (effectTwo), 3 fade in (effectFour), as KeyboardWidget records them.
    private fun effectDialog(kind: Int) {
        // The dialog starts from the first target's values. Apply writes the chosen mode and level
        // to every target.
        val t = targets()
        if (t.isEmpty()) return
        val e = t[0]
        val mode = Ref.IntRef()
        val level = Ref.IntRef()
        // Index 2 has no effect of its own and reads 0.
        mode.element = intArrayOf(e.effectOne, e.effectTwo, 0, e.effectFour)[kind]
        level.element = intArrayOf(e.effectOneValue, e.effectTwoValue, 0, e.effectFourValue)[kind]
        val d = dialog(arrayOf("Rotation", "Vibration", "", "Fade In")[kind], t.size, Runnable {
            for (x in t) when (kind) {
                0 -> { x.effectOne = mode.element; x.effectOneValue = level.element }
                1 -> { x.effectTwo = mode.element; x.effectTwoValue = level.element }
                else -> { x.effectFour = mode.element; x.effectFourValue = level.element }
            }
            setChanged(true)
        })
        val row = LinearLayout(this)
        d.textLayout.addView(row)
        val modeLabel = option(row, "")
        val levelLabel = option(row, "")
        // The starting values. Rotation and vibration hide Apply again when the choice returns to
        // them.
        val old = Ref.IntRef()
        val oldLevel = Ref.IntRef()
        old.element = mode.element
        oldLevel.element = level.element
        val l = when (kind) {
            0 -> RotoSettingsClickListener(this, mode, level, d.firstButton, modeLabel, levelLabel, old, oldLevel)
            1 -> VibraSettingsClickListener(this, mode, level, d.firstButton, modeLabel, levelLabel, old, oldLevel)
            else -> FadeSettingsClickListener(this, mode, level, d.firstButton, modeLabel, levelLabel)
        }
        modeLabel.setOnClickListener(l)
        levelLabel.setOnClickListener(l)
        // Called with no view, cycle only writes the starting values into the labels. Fade steps
        // by 5 up to 95; the others step by 10 up to 100.
        if (kind == 3) cycle(fadeNames, 5, 95, mode, level, modeLabel, levelLabel, null)
        else cycle(if (kind == 0) rotoNames else vibraNames, 10, 100, mode, level, modeLabel, levelLabel, null)
    }

    private fun strengthDialog() {
        val t = targets()
        if (t.isEmpty()) return
        // Stays 0 until a label is tapped; Apply only shows after a tap has set it.
        val strength = Ref.IntRef()
        val d = dialog("Strength", t.size, Runnable {
            // Percent to a volume from 0 to 1, so 70 becomes 0.7.
            for (x in t) x.volume = strength.element / 100f
            setChanged(true)
        })
        val row = LinearLayout(this)
        d.textLayout.addView(row)
        val s = Keyboard.settings
        val weak = option(row, s.getResourceString(R.string.Weak))
        val medium = option(row, s.getResourceString(R.string.Medium))
        val strong = option(row, s.getResourceString(R.string.Strong))
        val l = StrengthClickListener(this, weak, strength, medium, d.firstButton, strong)
        for (v in arrayOf(weak, medium, strong)) v.setOnClickListener(l)
    }

    private fun pitchDialog() {
        val n = targets().size
        if (n == 0) return
        // Has only Cancel. A shift applies at once through openDialog, which also closes the
        // dialog.
        val d = PopupDialog(this, closelist, "<b>Pitch</b><br>$n notes", Keyboard.settings.getResourceString(R.string.Cancel), null)
        val row = LinearLayout(this)
        d.textLayout.addView(row)
        // An octave, a fifth, a fourth and a semitone, down and up.
        for (v in intArrayOf(-12, -7, -5, -1, 1, 5, 7, 12)) {
            val label = (if (v > 0) "+" else "") + v
            option(row, label).setOnClickListener(StudioLabelClickListener(d, this, status, "Pitch $label", "" + v))
        }
    }

    /** The highlighted layer's volume: its loudest note becomes the chosen volume, the others follow. */
    private fun volumeDialog() {
        // No dialog without a layer or without notes in it.
        val g = groups.getOrNull(highlighted) ?: return
        val t = recorder.events.filter { inGroup(it, g) }
        val top = t.maxOfOrNull { it.volume } ?: return
        val volume = Ref.FloatRef()
        volume.element = top
        val b = Ref.ObjectRef<Button>()
        val d = dialog("Volume: " + (g.instrument?.getName() ?: ""), t.size, Runnable {
            // Every volume scales by the same ratio, capped at 1. With top 0.8 set to 0.4, a note
            // at 0.6 becomes 0.3; with top 0 every note takes the chosen volume.
            for (x in t) x.volume = if (top > 0) Math.min(1f, x.volume * volume.element / top) else volume.element
            setChanged(true)
        })
        // The seek listener gets the Apply button through this ref.
        b.element = d.firstButton
        val label = text(d.textLayout, "" + (top * 100).toInt())
        label.setTextColor(Color.rgb(50, 50, 50))
        val seek = SeekBar(this)
        seek.max = 100
        seek.progress = (top * 100).toInt()
        seek.setOnSeekBarChangeListener(VolumeSeekListener(label, volume, b))
        d.textLayout.addView(seek, dp(240), -2)
    }

    // A dialog whose Apply button shows once something was changed.
    private fun dialog(title: String, notes: Int, apply: Runnable): PopupDialog {
        val d = PopupDialog(this, closelist, "<b>$title</b><br>$notes notes", "Apply", apply, Keyboard.settings.getResourceString(R.string.Cancel), null)
        // Hidden until a listener shows it after a change.
        d.firstButton.visibility = View.GONE
        return d
    }

    /** Plays the first edited note for a moment with the change applied to a copy. */
    private fun preview(change: (EventRecorder.RecordedEvent) -> Unit) {
        // A copy, so previewing leaves the real note unchanged.
        val e = targets().firstOrNull()?.copy() ?: return
        change(e)
        val st = Keyboard.settings.getSoundThread()
        // Sounds at the note's pitch shifted by the current transpose setting.
        val pitch = e.pitchValue + Keyboard.settings.getTranspose()
        val empty = Instruments.instruments[0]
        // The note's volume is scaled by the recording's volume.
        st.play(SoundThread.JobType.PLAY, e.channel, e.volume * recorder.volume, e.instrumentOne, e.instrumentTwo, pitch,
            e.effectOne, e.effectTwo, e.effectThree, e.effectFour, e.effectOneValue, e.effectTwoValue, e.effectThreeValue, e.effectFourValue)
        // After 800 ms, a STOP on the same channel and pitch ends the preview, using instrument 0
        // for both instruments.
        layout.postDelayed({ st.play(SoundThread.JobType.STOP, e.channel, 0f, empty, empty, pitch, 0, 0, e.effectThree, 0, 50, 50, e.effectThreeValue, 50) }, 800)
    }

    private fun message(text: String) {
        SlideInPanel(this, Keyboard.settings.createDefaultTextView(this, text), 5, 3000, SlideInPanel.bottomPosition)
    }

    private fun dp(v: Int) = Keyboard.settings.dpToPx(v)

    private fun button(parent: ViewGroup, text: String, click: (View) -> Unit): Button =
        Keyboard.settings.addButton(parent, text, View.OnClickListener(click))

    private fun text(parent: ViewGroup?, s: String): TextView {
        val t = Keyboard.settings.createDefaultTextView(this, s)
        t.setTextColor(Color.WHITE)
        t.setPadding(dp(6), 0, dp(6), 0)
        t.gravity = Gravity.CENTER_VERTICAL
        parent?.addView(t)
        return t
    }

    private fun option(parent: ViewGroup, s: String): TextView {
        val t = Keyboard.settings.createSizedTextView(this, s, 5.0)
        t.isClickable = true
        t.setBackgroundColor(OPTION)
        t.setPadding(dp(10), dp(3), dp(10), dp(3))
        val p = LinearLayout.LayoutParams(-2, -2)
        p.setMargins(dp(5), dp(5), dp(5), dp(5))
        parent.addView(t, p)
        return t
    }

    companion object {
        private const val BEAT = 28
        private const val ROW = 56
        private const val NOTE = 8
        private const val TOP = 20
        private val NOTE_COLOR = Color.rgb(120, 190, 255)
        private val OPTION = Color.rgb(170, 170, 170)
        private val rotoNames = arrayOf("Off", "Fast", "Slow", "Voice")
        private val vibraNames = arrayOf("Off", "Fast", "Slow", "Xtreme", "Voice")
        private val fadeNames = arrayOf("Off", "On")

        // A tap on the mode label picks the next mode, one on the level label the next level
        // (back to the lowest after max); both labels show the values.
        private fun cycle(names: Array<String>, step: Int, max: Int, mode: Ref.IntRef, level: Ref.IntRef, modeLabel: TextView, levelLabel: TextView, view: View?) {
            // The mode wraps: with 4 names, mode 3 goes to 0.
            if (view === modeLabel) mode.element = (mode.element + 1) % names.size
            // The level wraps past max back to step: with step 10 and max 100, 100 becomes 10; for
            // fade, with step 5 and max 95, 95 becomes 5.
            if (view === levelLabel) level.element = if (level.element + step > max) step else level.element + step
            // The mode is clamped only for display, so a stored mode out of range still shows a
            // name.
            modeLabel.text = names[Math.min(Math.max(mode.element, 0), names.size - 1)] + " ▾"
            // The level is shown in steps, so 70 with step 10 reads Lvl 7.
            levelLabel.text = "Lvl " + level.element / step + " ▾"
        }

        /** Rotation of the edited notes; Apply shows while mode or level differ from before (old, oldLevel). */
        @JvmStatic
        fun applyRotoSettings(studio: Studio, mode: Ref.IntRef, level: Ref.IntRef, button: Button, modeLabel: TextView, levelLabel: TextView, old: Ref.IntRef, oldLevel: Ref.IntRef, view: View) {
            cycle(rotoNames, 10, 100, mode, level, modeLabel, levelLabel, view)
            // Apply shows only while the mode or level differs from the starting values.
            button.visibility = if (mode.element != old.element || level.element != oldLevel.element) View.VISIBLE else View.GONE
            studio.preview { it.effectOne = mode.element; it.effectOneValue = level.element }
        }

        @JvmStatic
        fun applyVibraSettings(studio: Studio, mode: Ref.IntRef, level: Ref.IntRef, button: Button, modeLabel: TextView, levelLabel: TextView, old: Ref.IntRef, oldLevel: Ref.IntRef, view: View) {
            cycle(vibraNames, 10, 100, mode, level, modeLabel, levelLabel, view)
            button.visibility = if (mode.element != old.element || level.element != oldLevel.element) View.VISIBLE else View.GONE
            studio.preview { it.effectTwo = mode.element; it.effectTwoValue = level.element }
        }

        @JvmStatic
        fun applyFadeSettings2(studio: Studio, mode: Ref.IntRef, level: Ref.IntRef, button: Button, modeLabel: TextView, levelLabel: TextView, view: View) {
            cycle(fadeNames, 5, 95, mode, level, modeLabel, levelLabel, view)
            // Fade shows Apply after any tap, even one back to the starting values.
            button.visibility = View.VISIBLE
            studio.preview { it.effectFour = mode.element; it.effectFourValue = level.element }
        }

        /** Strength (note volume in percent) from the tapped one of the weak, medium and strong labels. */
        @JvmStatic
        fun bindStrengthListener(studio: Studio, weak: TextView, strength: Ref.IntRef, medium: TextView, button: Button, strong: TextView, view: View) {
            // Any view that is neither weak nor medium counts as strong.
            strength.element = if (view === weak) 40 else if (view === medium) 70 else 100
            for (l in arrayOf(weak, medium, strong)) l.setBackgroundColor(if (l === view) Color.rgb(255, 200, 0) else OPTION)
            button.visibility = View.VISIBLE
            studio.preview { it.volume = strength.element / 100f }
        }

        /** A pitch choice of the dialog source: moves the edited notes by value semitones and shows label. */
        @JvmStatic
        fun openDialog(source: PopupDialog, studio: Studio, textView: TextView, label: String, value: String, view: View) {
            // Closes the pitch dialog before the notes change.
            source.dismiss(studio, false)
            // The choice's text parses to semitones, so "-7" becomes -7.
            val shift = value.toFloat()
            // Each STOP shifts with its PLAY, so stopOf still finds it by the same pitch.
            for (e in studio.withStops(studio.targets())) e.pitchValue += shift
            textView.text = label
            studio.setChanged(true)
            // Shifted pitches change each layer's low and high, so the layers are recounted and
            // the grid is rebuilt.
            studio.updateGroups()
            studio.redrawEvents(true)
        }
    }
}
