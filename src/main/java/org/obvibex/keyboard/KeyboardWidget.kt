package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import app.popup.AppUtils
import app.popup.SoundManager
import org.obvibex.keyboardfree.R

/**
 * The playable keyboard: keys at the bottom, and above them a panel with the record, play, edit,
 * backing-track and effect buttons, the KeyboardDisplay and the pitch wheel. The panel is laid
 * out on a 480 x 320 design plan (scaleX/scaleY/scaleSize); the keys fill the rest of the view.
 */
class KeyboardWidget(context: Context) : View(context) {
    /**
     * note is a Float so that quarter tones fit. index is the semitone distance from the leftmost
     * key, and send() uses it as the channel minus one.
     */
    private class Key(val note: Float, val index: Int, val black: Boolean, val rect: RectF)
    private class PanelButton(val b: WidgetButton, val label: String, val x: Int, val y: Int, val w: Int, val lit: (() -> Boolean)?, val action: () -> Unit)

    init {
        Instruments.loader.initialize(context)
        BackingTrack.init(context)
    }

    // [0] records the keys, [1] plays recordings, previews and lessons.
    val recorder = arrayOf(EventRecorder(context, Keyboard.settings.getSoundThread(), 0), EventRecorder(context, Keyboard.settings.getSoundThread(), 0))
    // Close actions of the open popups; Back runs the newest one.
    val closelist = ArrayList<Runnable>()
    val keyboardDisplay = KeyboardDisplay(this, recorder[0])
    // Count-in sounds of CountdownTask, one per beat.
    val one = SoundManager.loadSound(context, R.raw.tomhigh)
    val two = SoundManager.loadSound(context, R.raw.tomhigh)
    val three = SoundManager.loadSound(context, R.raw.tomhigh)
    val four = SoundManager.loadSound(context, R.raw.tomlow)
    var countdown = 0
    var countdowncanceled = false
    val countdownTimer = Handler(Looper.getMainLooper())
    // 0 plain recording, 1 overdub asked for, 2 overdub running (set by CountdownTask).
    var recordingStage = 0
    // Lesson hooks of Main: a text above the panel and a callback for every played note.
    var hint = ""
    var onNote: ((Float) -> Unit)? = null

    // Layout: leftmost note shift from C, white key width in design units, instrument (0 = chosen one).
    private var offset = -5
    private var spacing = 22
    private var tone = 0
    private var inLesson = false
    private var dualOn = false
    private var bassOn = false
    private var vibraOn = false
    private var rotoOn = false
    private var fadeOn = false
    private var echoOn = false
    private var splitIndex = -1
    private var backingStart = 0L
    private var unit = 1f
    private var originX = 0f
    private var keysTop = 0f
    private var wheelValue = 0f
    private var wheelPointer = -1
    private var lit = BooleanArray(1)
    private val whites = ArrayList<Key>()
    private val blacks = ArrayList<Key>()
    private val held = HashMap<Int, Key>()
    private val panel = ArrayList<PanelButton>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE; textAlign = Paint.Align.CENTER; typeface = Typeface.DEFAULT_BOLD }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textAlign = Paint.Align.CENTER }

    /**
     * This must stay below the panel and paint properties, since button() uses both and Kotlin
     * runs property initializers and init blocks in the order they are written.
     */
    val recordingButton = button("REC", 28, 50, 48, Color.rgb(200, 30, 30), null) {
        Keyboard.requestPermissionThen(StartRecordingPermissionAction(this), PERMISSION_TEXT, closelist, context as Activity)
    }

    init {
        val d = KeyboardDisplay.Mode.INSTRUMENT
        button("PLAY", 82, 50, 48, Color.rgb(40, 150, 60), { keyboardDisplay.mode == KeyboardDisplay.Mode.PLAY }) {
            if (keyboardDisplay.mode == KeyboardDisplay.Mode.PLAY) keyboardDisplay.setMode(d)
            else Keyboard.requestPermissionThen(PlayPressedPermissionAction(this), PERMISSION_TEXT, closelist, context as Activity)
        }
        button("EDIT", 136, 50, 48, Color.rgb(40, 110, 170), { keyboardDisplay.mode == KeyboardDisplay.Mode.EDIT }) {
            Keyboard.requestPermissionThen(EditModePermissionAction(this), PERMISSION_TEXT, closelist, context as Activity)
        }
        button("START", 28, 86, 48, Color.rgb(200, 140, 20), { BackingTrack.isRunning() }) { toggleStart() }
        button("DRUMS", 82, 86, 48, Color.rgb(200, 140, 20), { keyboardDisplay.mode == KeyboardDisplay.Mode.DRUMS }) { keyboardDisplay.setMode(KeyboardDisplay.Mode.DRUMS) }
        button("BASS", 136, 86, 48, Color.rgb(200, 140, 20), { bassOn }) {
            bassOn = toggle(bassOn, KeyboardDisplay.Mode.BASS)
            BackingTrack.setEnabled(bassOn)
        }
        button("SOUND", 304, 50, 40, Color.rgb(90, 90, 160), { keyboardDisplay.mode == d }) { keyboardDisplay.setMode(d) }
        button("DUAL", 348, 50, 40, Color.rgb(90, 90, 160), { dualOn }) { dualOn = toggle(dualOn, KeyboardDisplay.Mode.DUAL); loadSamples() }
        button("SPLIT", 392, 50, 40, Color.rgb(90, 90, 160), { splitIndex >= 0 || keyboardDisplay.mode == KeyboardDisplay.Mode.SPLIT1 }) {
            if (splitIndex >= 0 || keyboardDisplay.mode == KeyboardDisplay.Mode.SPLIT1) {
                splitIndex = -1
                keyboardDisplay.setMode(d)
            } else keyboardDisplay.setMode(KeyboardDisplay.Mode.SPLIT1)
        }
        button("TYPE", 436, 50, 40, Color.rgb(90, 90, 160), { keyboardDisplay.mode == KeyboardDisplay.Mode.KEYBOARDTYPE }) { keyboardDisplay.setMode(KeyboardDisplay.Mode.KEYBOARDTYPE) }
        button("VIBRA", 304, 86, 40, Color.rgb(150, 60, 150), { vibraOn }) { vibraOn = toggle(vibraOn, KeyboardDisplay.Mode.VIBRA) }
        button("ROTO", 348, 86, 40, Color.rgb(150, 60, 150), { rotoOn }) { rotoOn = toggle(rotoOn, KeyboardDisplay.Mode.ROTO) }
        button("FADE", 392, 86, 40, Color.rgb(150, 60, 150), { fadeOn }) { fadeOn = toggle(fadeOn, KeyboardDisplay.Mode.FADE) }
        button("ECHO", 436, 86, 40, Color.rgb(150, 60, 150), { echoOn }) { echoOn = toggle(echoOn, KeyboardDisplay.Mode.ECHO) }
        val s = Keyboard.settings
        BackingTrack.setPlayers(s.getSoundThread(), recorder[0])
        // Metronome clicks while recording: accented first beat, then normal ones.
        s.setClickAccent(SoundManager.loadSound(context, R.raw.ridebell))
        s.setClickNormal(SoundManager.loadSound(context, R.raw.hat))
        loadSamples()
    }

    // A plain button face drawn in code: dim when off, bright when lit.
    private fun button(label: String, x: Int, y: Int, w: Int, color: Int, lit: (() -> Boolean)?, action: () -> Unit): WidgetButton {
        // Each face is a fixed 96 x 60 bitmap. The dim face uses alpha 110 and the lit face alpha
        // 255.
        fun face(alpha: Int) = Bitmap.createBitmap(96, 60, Bitmap.Config.ARGB_8888).also {
            paint.color = color
            paint.alpha = alpha
            Canvas(it).drawRoundRect(RectF(2f, 2f, 94f, 58f), 12f, 12f, paint)
            paint.alpha = 255
        }
        val b = WidgetButton(face(110), face(255))
        panel.add(PanelButton(b, label, x, y, w, lit, action))
        return b
    }

    // Shows the effect/layer mode and switches it on; pressed while shown, it switches it off.
    private fun toggle(on: Boolean, m: KeyboardDisplay.Mode): Boolean {
        // If the effect is on but another mode is shown, pressing its button only shows it again
        // and keeps it on. It is switched off only when it is both on and shown.
        val off = on && keyboardDisplay.mode == m
        keyboardDisplay.setMode(if (off) KeyboardDisplay.Mode.INSTRUMENT else m)
        return !off
    }

    fun scaleX(x: Int) = originX + x * unit

    fun scaleY(y: Int) = y * unit

    fun scaleSize(size: Int) = size * unit

    /** Keyboard of a lesson: leftmost note shift, white key width in design units, instrument. */
    fun setLesson(offset: Int, spacing: Int, tone: Int) {
        this.offset = offset
        this.spacing = spacing
        this.tone = tone
        inLesson = true
        layoutKeys()
        loadSamples()
    }

    private fun mainInstrument() = if (tone > 0) tone else Keyboard.settings.getSampleSize()

    private fun loadSamples() {
        val s = Keyboard.settings
        val wanted = intArrayOf(mainInstrument(), s.getSelectedCount(), s.getCounterB())
        // Only instruments not yet loaded are loaded. The main, dual and split instruments are
        // loaded off the main thread, so that touch handling is not blocked.
        Thread { for (i in wanted) Instruments.instruments[i].let { if (!it.samplesLoaded) it.loadSamples(context) } }.start()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        if (w == 0 || h == 0) return
        // The design plan is scaled evenly and centred horizontally. For a 960 x 480 view: unit =
        // min(2, 1.5) = 1.5 and originX = (960 - 720) / 2 = 120. The keys ignore originX and span
        // the full width from x = 0.
        unit = Math.min(w / 480f, h / 320f)
        originX = (w - 480 * unit) / 2
        keysTop = scaleY(125)
        textPaint.textSize = scaleSize(8)
        for (p in panel) {
            p.b.setBounds(scaleX(p.x), scaleY(p.y), scaleSize(p.w))
            p.b.setText(p.label, textPaint)
        }
        keyboardDisplay.layoutButtons()
        layoutKeys()
    }

    /** Lays out the keys for the keyboard type and key sizes; key index 0 is the leftmost note. */
    fun layoutKeys() {
        // setLesson may call this before the view has a size; onSizeChanged lays the keys out
        // again once it does.
        if (width == 0) return
        whites.clear()
        blacks.clear()
        val wk = scaleSize(spacing) * (if (Keyboard.getWhiteKeySize() > 0) 1.25f else 1f)
        val big = Keyboard.getBlackKeySize() > 0
        val bw = wk * (if (big) 0.7f else 0.6f)
        val bh = (height - keysTop) * (if (big) 0.7f else 0.6f)
        // Note 1 is C; offset moves the leftmost key.
        var first = 1 + offset
        var x = 0f
        // A lesson plays on the standard keyboard, as its songs' notes need.
        val type = if (inLesson) 1 else Keyboard.settings.getKeyboardType()
        if (type == 2 || type == 3) {
            // Pentatonic C D E G A, or Maqam Bayati with its quarter-tone E; all as plain keys.
            val steps = if (type == 2) floatArrayOf(0f, 2f, 4f, 7f, 9f) else floatArrayOf(0f, 2f, 3.5f, 5f, 7f, 9f, 10f)
            var octave = Math.floorDiv(first - 1, 12)
            while (x < width) {
                for (step in steps) {
                    val n = 1 + 12 * octave + step
                    if (n >= first && x < width) {
                        // The index is the semitone distance from the first note, truncated, so
                        // the 3.5 step of Bayati shares the whole-semitone slot below it. Indices
                        // skip the unused semitones, and lit, sized last + 1, has gaps.
                        whites.add(Key(n, n.toInt() - first, false, RectF(x, keysTop, x + wk, height.toFloat())))
                        x += wk
                    }
                }
                octave++
            }
        } else {
            // The leftmost key is moved down to a white one, so no black key is cut off at x = 0.
            // With offset -5, first is -4, whose pitch class 7 is white.
            while (isBlack(first)) first--
            var n = first
            while (x < width) {
                // A black key is centred on the edge between the previous white key and the next
                // one, and it does not advance x.
                if (isBlack(n)) blacks.add(Key(n.toFloat(), n - first, true, RectF(x - bw / 2, keysTop, x + bw / 2, keysTop + bh)))
                else {
                    whites.add(Key(n.toFloat(), n - first, false, RectF(x, keysTop, x + wk, height.toFloat())))
                    x += wk
                }
                n++
            }
        }
        // KeyReleaseThread lights key pitch + keyOffset, up to lastKey.
        val last = (whites + blacks).maxOf { it.index }
        // lit is rebuilt at every layout. markKeyStuck and releaseKey check the bounds because
        // they may get an index from the previous layout.
        lit = BooleanArray(last + 1)
        // With keyOffset = -first, adding it to a note pitch gives that key's index, the same
        // distance that Key.index holds.
        Keyboard.settings.keyOffset = -first
        Keyboard.settings.lastKey = last
        invalidate()
    }

    /**
     * Note 1 is C, so (n - 1) mod 12 is the pitch class. The classes 1, 3, 6, 8 and 10 are the
     * sharps.
     */
    private fun isBlack(n: Int) = AppUtils.positiveModulo(n - 1, 12) in intArrayOf(1, 3, 6, 8, 10)

    /**
     * Black keys are checked first because they lie over the white ones. Whites match on x alone,
     * so a touch below a black key plays the white column under it.
     */
    private fun keyAt(x: Float, y: Float) = blacks.firstOrNull { it.rect.contains(x, y) }
        ?: whites.firstOrNull { x >= it.rect.left && x < it.rect.right && y >= keysTop }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        val i = e.actionIndex
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> down(e.getPointerId(i), e.getX(i), e.getY(i))
            MotionEvent.ACTION_MOVE -> for (p in 0 until e.pointerCount) move(e.getPointerId(p), e.getX(p), e.getY(p))
            MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> up(e.getPointerId(i))
            // The held keys are copied first because up() removes them from held. Adding
            // wheelPointer also frees the wheel; when it is -1, up(-1) still matches it, so the
            // pitch is recentred anyway.
            MotionEvent.ACTION_CANCEL -> for (id in held.keys.toList() + wheelPointer) up(id)
        }
        invalidate()
        return true
    }

    private fun down(id: Int, x: Float, y: Float) {
        if (y >= keysTop) {
            val k = keyAt(x, y) ?: return
            // Split mode waits for the key below which the split instrument plays.
            if (keyboardDisplay.mode == KeyboardDisplay.Mode.SPLIT1) {
                splitIndex = k.index
                keyboardDisplay.setMode(KeyboardDisplay.Mode.SPLIT2)
                loadSamples()
                return
            }
            held[id] = k
            noteOn(k, y)
            return
        }
        // The touch zone (x below 26, y below 44) covers the slot drawn in onDraw at 6..22.
        if (wheelOn() && x < scaleX(26) && y > scaleY(44)) {
            wheelPointer = id
            bend(y)
            return
        }
        val xi = x.toInt()
        val yi = y.toInt()
        panel.firstOrNull { it.b.containsPoint(xi, yi) }?.let { it.action(); return }
        val d = keyboardDisplay
        // While displayOK is null, the display buttons are not laid out yet, so none of them can
        // be hit.
        if (d.displayOK == null) return
        val s = Keyboard.settings
        when {
            d.displayUp.containsPoint(xi, yi) || d.displayRight.containsPoint(xi, yi) -> d.selectNext()
            d.displayDown.containsPoint(xi, yi) || d.displayLeft.containsPoint(xi, yi) -> d.selectPrevious()
            d.displayOK.containsPoint(xi, yi) -> d.onOkPressed(closelist)
            d.displayEdit.containsPoint(xi, yi) -> d.showEditDialog(context, this, closelist)
            // The icon previews the shown instrument or style; where OK is hidden, it cycles the shown type.
            d.displayButton.containsPoint(xi, yi) -> when (d.mode) {
                KeyboardDisplay.Mode.INSTRUMENT -> Instruments.loader.previewInstrument(Instruments.instruments[s.getSampleSize()], recorder[1])
                KeyboardDisplay.Mode.DRUMS -> BackingTrack.preview(BackingTrack.drums[s.getSortOrder()], recorder[1])
                KeyboardDisplay.Mode.BASS -> BackingTrack.preview(BackingTrack.bass[s.getIconCount()], recorder[1])
                KeyboardDisplay.Mode.VIBRA, KeyboardDisplay.Mode.ROTO, KeyboardDisplay.Mode.KEYBOARDTYPE -> d.onOkPressed(closelist)
                else -> {}
            }
        }
        // A display press may change the chosen instrument, so samples are checked again.
        loadSamples()
    }

    private fun move(id: Int, x: Float, y: Float) {
        if (id == wheelPointer) return bend(y)
        val old = held[id] ?: return
        // Sliding over the keys plays each key reached.
        val k = keyAt(x, y)
        // held is updated before noteOff, so noteOff does not find the old key under this pointer.
        // Sliding off the keys (k null) keeps the old note sounding.
        if (k != null && k !== old) {
            held[id] = k
            noteOff(old)
            noteOn(k, y)
        }
    }

    private fun up(id: Int) {
        if (id == wheelPointer) {
            wheelPointer = -1
            bend(-1f)
        }
        held.remove(id)?.let { noteOff(it) }
    }

    // The wheel is a level 7 reward.
    private fun wheelOn() = Achievements.level >= 7

    // Bends all notes by up to 1, 2 or 4 semitones (pitch-bend strength); y < 0 recentres.
    private fun bend(y: Float) {
        val centre = scaleY(82)
        // A touch at scaleY(44) gives (82 - 44) / 38 = 1, a full bend up, and one at scaleY(120)
        // gives -1. The knob in onDraw travels only 34 units, so it stays inside the drawn slot.
        wheelValue = if (y < 0) 0f else ((centre - y) / scaleSize(38)).coerceIn(-1f, 1f)
        // The exponent is in semitones: levels 1, 2 and 3 give 1, 2 and 4. For example, wheelValue
        // 0.5 at level 2 gives 2^(1/12), about 1.0595, which is one semitone up. At level 1 a full
        // push of 1 gives 2^(1/12).
        val factor = Math.pow(2.0, wheelValue * (1 shl (Keyboard.getPitchBendLevel() - 1)) / 12.0).toFloat()
        Keyboard.settings.getSoundThread().setPitch(factor)
        recorder[0].recordPitch(factor)
    }

    private fun noteOn(k: Key, y: Float) {
        val s = Keyboard.settings
        // Soft keys: the lower the touch on the key, the louder.
        val volume = if (Keyboard.isSoftKeys()) 0.4f + 0.6f * (y - keysTop) / (height - keysTop) else 1f
        send(SoundThread.JobType.PLAY, k, volume)
        s.keyPresses = s.keyPresses + 1
        onNote?.invoke(k.note)
        // The bass follows the lowest key held. This works because the pressed key is already in
        // held when noteOn runs.
        if (bassOn) BackingTrack.setBassKeys(intArrayOf(held.values.minOf { it.note }.toInt()))
    }

    private fun noteOff(k: Key) {
        // The note is stopped only when no other pointer still holds the same key, so two fingers
        // on one key stop it once. Callers take the key out of held before this call.
        if (held.values.none { it === k }) send(SoundThread.JobType.STOP, k, 0f)
    }

    // Key index + 1 is the channel (1..99, which KeyReleaseThread maps back to keys). Live notes
    // are transposed; recorded ones not, as the recorder transposes on playback.
    private fun send(type: SoundThread.JobType, k: Key, volume: Float) {
        val s = Keyboard.settings
        // Keys left of splitIndex use the split instrument. The right layer is instrument 0 unless
        // DUAL is on.
        val left = Instruments.instruments[if (splitIndex >= 0 && k.index < splitIndex) s.getCounterB() else mainInstrument()]
        val right = Instruments.instruments[if (dualOn) s.getSelectedCount() else 0]
        val rotation = if (rotoOn) s.getRotationIndex() else 0
        val vibration = if (vibraOn) s.getVibrationIndex() else 0
        val echo = if (echoOn) 1 else 0
        val fade = if (fadeOn) 1 else 0
        s.getSoundThread().play(type, k.index + 1, volume, left, right, k.note + s.getTranspose(), rotation, vibration, echo, fade,
            s.getRotationLevel(), s.getVibrationLevel(), s.getEchoLevel(), s.getFadeLevel())
        if (recorder[0].isRecording()) recorder[0].recordAction(type, k.index + 1, volume, left, right, k.note, rotation, vibration, echo, fade,
            s.getRotationLevel(), s.getVibrationLevel(), s.getEchoLevel(), s.getFadeLevel())
    }

    fun markKeyStuck(index: Int) {
        if (index in lit.indices) lit[index] = true
    }

    fun releaseKey(index: Int) {
        if (index in lit.indices) lit[index] = false
    }

    /** Lights the keys of what this recorder plays until it stops. */
    fun startRecorder(r: EventRecorder) = KeyReleaseThread(r, this).start()

    /** Starts or stops the backing track (drums and bass); its playing time counts for the accompaniment challenge. */
    fun toggleStart() {
        val s = Keyboard.settings
        if (BackingTrack.isRunning()) {
            BackingTrack.stopPlayback(true)
            // The elapsed milliseconds of this run are added to the accompaniment total.
            s.setAccompanimentTime(s.getAccompanimentTime() + AppUtils.elapsedRealtime() - backingStart)
        } else {
            backingStart = AppUtils.elapsedRealtime()
            BackingTrack.startPlayback(s.getBpm().toFloat(), BackingTrack.drums[s.getSortOrder()], BackingTrack.bass[s.getIconCount()], 1f, 1f, 0)
        }
        invalidate()
    }

    fun cycleKeyboardType() {
        val s = Keyboard.settings
        // This cycles the types 1, 2 and 3 in that order and back to 1.
        s.setKeyboardType(s.getKeyboardType() % 3 + 1)
        keyboardDisplay.setMode(KeyboardDisplay.Mode.KEYBOARDTYPE)
        layoutKeys()
    }

    /**
     * Record button: starts the count-in (CountdownTask), or stops the recording and offers to
     * save it. Pressed while a recording plays, the new take is recorded over it from there on.
     */
    fun StartRecordingWithFilePermissions() {
        val r = recorder[0]
        if (countdown > 0 || r.isRecording()) return stopRecording()
        val player = recorder[1]
        recordingStage = 0
        currentTime = 0
        // recordingStage becomes 1, an overdub, only when a recording with events is playing.
        // Otherwise this is a plain recording.
        if (player.playing.get() && player.events.size > 0) {
            currentTime = AppUtils.elapsedRealtime() - player.playbackPosition
            player.interruptPlayback()
            recordingStage = 1
        }
        countdowncanceled = false
        countdown = 4
        recordingButton.setActive(true)
        countdownTimer.post(CountdownTask(this))
        invalidate()
    }

    private fun stopRecording() {
        countdowncanceled = true
        countdown = 0
        // This drops a CountdownTask still queued. countdowncanceled covers a task that is already
        // running.
        countdownTimer.removeCallbacksAndMessages(null)
        val r = recorder[0]
        if (recordingStage == 2) {
            // An overdub keeps the played-along take's timeline and is saved together with it.
            r.finishRecording(false)
            recorder[1].interruptPlayback()
            // The played-along events are copied into the new take and sorted by time, so the
            // merged list plays in order. The copies keep the two recorders from sharing event
            // objects.
            synchronized(r.events) {
                recorder[1].events.mapTo(r.events) { it.copy() }
                r.events.sortBy { it.time }
            }
        } else r.finishRecording(true)
        recordingStage = 0
        if (r.events.isEmpty()) {
            r.stopRecording()
            recordingButton.setActive(false)
            keyboardDisplay.setMode(KeyboardDisplay.Mode.INSTRUMENT)
        } else {
            // The save list: the existing recordings, then a row for a new file.
            val files = Keyboard.settings.collectRecordingFiles(context)
            // The empty URI and the "+ New" row are appended together, so both lists keep the same
            // indices.
            keyboardDisplay.setFileUris(files.first.apply { add("") })
            keyboardDisplay.setFilenames(files.second.apply { add("+ New") })
            keyboardDisplay.setMode(KeyboardDisplay.Mode.AFTERRECORDING)
            recordingButton.setActive(true)
        }
        invalidate()
    }

    fun PlayPressedWithPermission() = keyboardDisplay.setMode(KeyboardDisplay.Mode.PLAY)

    /** Lists the recordings; OK opens the chosen one in the Studio. */
    fun EditModeWithPermission() {
        keyboardDisplay.setPendingAction {
            val s = Keyboard.settings
            s.lastFileName = keyboardDisplay.selectedName
            s.lastFileUri = keyboardDisplay.selectedUri
            context.startActivity(Intent(context, Studio::class.java))
        }
        keyboardDisplay.setMode(KeyboardDisplay.Mode.EDIT)
    }

    /** Leaving the screen: ends recording and playback, the backing track and all notes. */
    fun stop() {
        if (countdown > 0 || recorder[0].isRecording()) stopRecording()
        recorder[1].stopRecording()
        // toggleStart also credits the backing-track time before stopping it.
        if (BackingTrack.isRunning()) toggleStart()
        // The keys are copied because up() removes entries from held.
        for (id in held.keys.toList()) up(id)
        val empty = Instruments.instruments[0]
        Keyboard.settings.getSoundThread().play(SoundThread.JobType.STOPALL, 0, 0f, empty, empty, 0f, 0, 0, 0, 0, 50, 50, 50, 50)
    }

    override fun onDraw(c: Canvas) {
        c.drawColor(Color.rgb(38, 38, 44))
        // Whites are drawn first so the black keys stay on top.
        for (k in whites + blacks) drawKey(c, k)
        for (p in panel) {
            p.lit?.let { p.b.setActive(it()) }
            p.b.draw(c)
        }
        paint.color = Color.rgb(196, 208, 184)
        c.drawRoundRect(RectF(scaleX(190), scaleY(40), scaleX(300), scaleY(122)), scaleSize(6), scaleSize(6), paint)
        keyboardDisplay.drawDisplay(c)
        if (wheelOn()) {
            paint.color = Color.rgb(70, 70, 78)
            c.drawRoundRect(RectF(scaleX(6), scaleY(44), scaleX(22), scaleY(120)), scaleSize(4), scaleSize(4), paint)
            paint.color = Color.LTGRAY
            val y = scaleY(82) - wheelValue * scaleSize(34)
            c.drawRect(scaleX(6), y - scaleSize(3), scaleX(22), y + scaleSize(3), paint)
        }
        if (hint != "") {
            textPaint.textSize = scaleSize(12)
            c.drawText(hint, width / 2f, scaleY(28), textPaint)
            // The size is restored to 8, the size used for the button labels.
            textPaint.textSize = scaleSize(8)
        }
    }

    private fun drawKey(c: Canvas, k: Key) {
        val down = (k.index in lit.indices && lit[k.index]) || held.values.any { it === k }
        paint.color = when {
            down && k.black -> Color.rgb(40, 90, 190)
            down -> Color.rgb(160, 200, 255)
            k.black -> Color.rgb(25, 25, 25)
            else -> Color.WHITE
        }
        // Animated keys sink in while pressed.
        val r = if (down && Keyboard.isAnimatedKeys()) RectF(k.rect).apply { inset(unit, 0f); top += unit * 3 } else k.rect
        c.drawRect(r, paint)
        if (k.black) return
        paint.color = Color.DKGRAY
        c.drawLine(k.rect.right, keysTop, k.rect.right, k.rect.bottom, paint)
        label(k)?.let {
            labelPaint.textSize = (k.rect.width() * 0.4f).coerceAtMost(scaleSize(10))
            c.drawText(it, k.rect.centerX(), k.rect.bottom - labelPaint.textSize, labelPaint)
        }
    }

    // Note name on a white key as the note-label setting says ("only lessons" shows them in lessons).
    private fun label(k: Key): String? {
        val m = Keyboard.mode
        // Quarter-tone keys, with a fractional note, never get a label.
        if (m === Keyboard.NoteLabelMode.NEVER || (m === Keyboard.NoteLabelMode.NONE && !inLesson) || k.note % 1f != 0f) return null
        val pc = AppUtils.positiveModulo(k.note.toInt() - 1, 12)
        // This maps a pitch class to its white-key degree 0..6; -1 marks black keys.
        val step = intArrayOf(0, -1, 1, -1, 2, 3, -1, 4, -1, 5, -1, 6)[pc]
        if (step < 0 || (m === Keyboard.NoteLabelMode.CONLY && pc != 0)) return null
        return when (m) {
            Keyboard.NoteLabelMode.DOREMI -> arrayOf("Do", "Re", "Mi", "Fa", "Sol", "La", "Si")
            Keyboard.NoteLabelMode.SAREGA -> arrayOf("Sa", "Re", "Ga", "Ma", "Pa", "Dha", "Ni")
            else -> arrayOf("C", "D", "E", "F", "G", "A", "B")
        }[step]
    }

    companion object {
        private const val PERMISSION_TEXT = "To save and load your recordings, we need access to a folder on your phone. Give this permission?"
        // Where in the played-along recording an overdub starts (ms).
        var currentTime = 0L
        // m:ss value of the duration seek bars.
        private var durationMillis = 0

        fun setDurationMillis(ms: Int) {
            durationMillis = ms
        }

        private fun prefs() = Keyboard.settings.getAppContext().getSharedPreferences("KeyboardWidget", Context.MODE_PRIVATE)

        // Count-in switched off in the settings: CountdownTask then starts recording at once.
        fun getCountdownDisabled() = prefs().getBoolean("countdownDisabled", false)

        fun setCountdownDisabled(off: Boolean) = prefs().edit().putBoolean("countdownDisabled", off).apply()
    }
}
