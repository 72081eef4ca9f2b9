/*
 * Builds the charts screen as a FrameLayout. It has a top bar, a content frame of three stacked
 * views (chart rows, song details, highscore) that show() switches between, and a flag overlay
 * above them. Server data comes from request/fetch on background threads and reaches the views
 * through runOnUiThread or the main Handler. Playback goes through ChartPlaybackThread and the two
 * shared players in chartSlots. The companion object holds the state all panels share: the open
 * panel, the playing song, the slot index and the counts delivered by the sync. ChartRow keeps
 * index-aligned lists per entry, ChartArgs is parsed from 12 reply lines per song, and ChartIdSet
 * holds the favourites.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import app.ads.MultipartUtility
import app.popup.ActivityResultHandler
import app.popup.AppUtils
import app.popup.CountryHelper
import app.popup.PopupDialog
import app.popup.SlideInPanel
import org.obvibex.keyboardfree.R
import java.io.File
import java.io.IOException
import java.util.Collections

/**
 * The charts ("radio"): rows of published songs, song details with playback, rating, favourites
 * and comments, the highscore and the song upload. Like PopupDialog it puts itself over the
 * current activity and registers its close action on the given list; Back leaves the details or
 * highscore first. A panel built while another one is shown stays detached and empty
 * (HighscoreRowsUpdater builds two for Chat.buildProfileView). parent = where to attach (null: the activity content);
 * song = a song to open at once.
 */
class ChartPanel(
    context: Context,
    private val progress: ProgressBar?,
    @JvmField val keyboardWidget: KeyboardWidget?,
    callbacks: ArrayList<Runnable>?,
    parent: ViewGroup?,
    song: ChartArgs?
) : FrameLayout(context) {
    // Close actions (Back runs the newest); a panel given none keeps its own.
    @JvmField val callbacks: ArrayList<Runnable> = callbacks ?: ArrayList()
    // Country for the rows without their own picker ("xx" = world, shows countryHint).
    var countryCode: String? = CountryHelper.detectCountry(context)
    /**
     * Shown only while the country is "xx"; showList sets its visibility from the chosen code.
     */
    var countryHint: View? = null
    /**
     * Set by showFlags(null) to the close callback of the overlay opened for the whole panel.
     */
    var flagsCallback: Runnable? = null
    // What the panel shows: TYPE_CHARTS (chart rows), TYPE_SONG (song details) or TYPE_HIGHSCORE.
    var mode = TYPE_CHARTS
    // Scroll position of the chart rows, restored when coming back to them.
    var lastPosition = 0
    // The row the open song came from; its songs play next.
    var playNextSection: ChartRow? = null
    // Content of the transient "already rated" banner.
    var ratedBanner: LinearLayout? = null
    /**
     * The song whose details are shown; showList resets it to null.
     */
    var currentSong: ChartArgs? = null
    var headerLayout: LinearLayout? = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    // Upload form: defaultUploadStep (closed), 1 (open), 2 (uploading).
    var uploadStep = defaultUploadStep
    // Type of the row the open song came from (banner, "cat" of chartsplayed).
    var category = 0
    // Set by setMuted (the charts play at 10%); the playback thread clears it once a song has started.
    var muted = false
    // The "Loading ..." banner of the song being fetched.
    var loadingPanel: SlideInPanel? = null
        private set
    /**
     * Created by showUploadForm for the cover picker; upload reads its changed flag and
     * selectedImage.
     */
    private var dialogs: ActivityResultHandler? = null
    private var sendText: EditText? = null
    /**
     * Position of the open song in playNextSection.songs, or -1 when it did not come from a row.
     */
    private var playIndex = -1
    /**
     * The last cover image made by createSongImage; reloadOpenSong refreshes this one.
     */
    private var songCover: ImageView? = null
    private var likesView: TextView? = null
    private var dislikesView: TextView? = null
    /**
     * Either the ProgressBar passed in or one created in init; hideSongProgress and
     * showSongProgress toggle it.
     */
    private val bar: ProgressBar
    private val coverImage = icon(R.drawable.chartsicon)
    /**
     * Its alpha doubles as the mute state: 1 means sound on, 0.3 muted.
     */
    private val muteButton = icon(R.drawable.lautsprecher)
    private val listScroll = ScrollView(context)
    private val listLayout = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    private val highscore = ScrollView(context)
    private val flags = RelativeLayout(context)
    /**
     * With no parent given, the panel is added to the first child of the activity's content view,
     * so context must then be an Activity.
     */
    private val host = parent ?: (context as Activity).findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    /**
     * Back from the song details or the highscore returns to the chart rows, reloaded; from the
     * rows it closes the panel.
     */
    private val closeAction = Runnable { if (mode != TYPE_CHARTS) refresh(0, 0, null) else close() }

    init {
        // The two players live in the companion object, so only the first panel creates them and
        // every later panel reuses them.
        if (chartSlots[0] == null) for (i in 0..1) chartSlots[i] = EventRecorder(context, Keyboard.settings.soundThread, 2000 + 1000 * i)
        setBackgroundColor(Color.rgb(235, 235, 235))
        isClickable = true
        val frame = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val top = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL; setBackgroundColor(Color.rgb(90, 90, 90)) }
        top.addView(barText("\u2715") { closeAction.run() })
        // The like counts are read once here, so the title keeps the numbers it had when the panel
        // was built. Example: songLikes 12 and newLikes 3 give "Charts 👍 12 (+3)"; with newLikes 0
        // the bracket is left out.
        top.addView(barText("Charts  \uD83D\uDC4D " + songLikes + if (newLikes > 0) " (+" + newLikes + ")" else "") {},
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        top.addView(barText("Highscore") { showHighscore() })
        // Upload does not open the form itself; it hands the panel to
        // SongModeViews.requestFolderPermission.
        top.addView(barText("Upload") { SongModeViews.requestFolderPermission(this) })
        // Mutes when the icon is fully opaque and unmutes otherwise; setMuted flips the alpha.
        muteButton.setOnClickListener { setMuted(this, muteButton.alpha == 1f) }
        // Opens the details of the song that last started playing, which may have started in
        // another panel because playingSong is shared. Nothing happens when no song has played.
        coverImage.setOnClickListener { playingSong?.let { openChartEntry(this, context, it) } }
        // The "Sound" label only forwards to the speaker icon.
        top.addView(barText("Sound") { muteButton.performClick() })
        for (v in arrayOf(muteButton, coverImage)) top.addView(v, LinearLayout.LayoutParams(Keyboard.dpToPx(28f), Keyboard.dpToPx(28f)))
        frame.addView(top)
        // A bar passed in by the caller is used but not added to this layout. With max 1000,
        // progress is counted in thousandths.
        bar = progress ?: ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).also { frame.addView(it, MATCH_PARENT, Keyboard.dpToPx(4f)) }
        bar.max = 1000
        bar.visibility = View.GONE
        listScroll.addView(listLayout)
        val content = FrameLayout(context)
        // All three content views fill the same frame; show() keeps exactly one of them visible.
        for (v in arrayOf(listScroll, headerLayout!!, highscore)) content.addView(v, MATCH_PARENT, MATCH_PARENT)
        frame.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        addView(frame, MATCH_PARENT, MATCH_PARENT)
        flags.visibility = View.GONE
        flags.isClickable = true
        flags.setBackgroundColor(Color.argb(150, 50, 50, 50))
        addView(flags, MATCH_PARENT, MATCH_PARENT)
        // The check is true when no panel is open, and also when the remembered one is no longer
        // attached, so a panel removed without close() does not block new ones.
        if (open?.isAttachedToWindow != true) {
            open = this
            host.addView(this, MATCH_PARENT, MATCH_PARENT)
            this.callbacks.add(closeAction)
            // A song given to the constructor opens its details at once with index -1, so no row
            // is set for playing next.
            if (song != null) openSong(song, null, -1) else showList()
        }
    }

    /**
     * Only the slot at currentSlot is checked; a song in the other slot does not count.
     */
    val isPlaying get() = chartSlots[currentSlot]?.playing?.get() == true
    fun isUploading() = uploadStep == 2
    fun getDialogs() = dialogs
    fun getSendText() = sendText

    /**
     * The Back entry is removed first, so Back never runs it for a panel already gone.
     */
    fun close() {
        callbacks.remove(closeAction)
        (parent as? ViewGroup)?.removeView(this)
        // A detached second panel closing leaves the registered open panel untouched.
        if (open === this) open = null
    }

    /** Shows the chart rows again after delay ms, reloaded from the server. */
    fun refresh(delay: Int, scroll: Int, then: Runnable?) {
        // The body runs on the main thread through the handler, so refresh may be called from any
        // thread.
        main.postDelayed({
            // A panel closed while the post was pending does nothing.
            if (parent == null) return@postDelayed
            // A scroll of 0 keeps the position that openSong saved, so refresh(0, 0, null) returns
            // to where the list was left.
            if (scroll > 0) lastPosition = scroll
            showList()
            then?.run()
        }, delay.toLong())
    }

    fun showSongProgress(id: Long) {
        bar.visibility = View.VISIBLE
        coverImage.setImageResource(R.drawable.lautsprecher)
        // The room radio pulses again once its last pulse loop has ended (see hideSongProgress).
        if (RoomManager.chartTask === this && RoomManager.eventMode > 10) {
            // Setting eventMode to 0 makes sure only one RadioPulseRunnable is started until
            // hideSongProgress sets it above 10 again.
            RoomManager.eventMode = 0
            main.post(RadioPulseRunnable(main))
        }
    }

    fun hideSongProgress(id: Long) {
        // A song stopped for the next one: the next one's progress stays.
        if (isPlaying) return
        // The bar is reset to 0, so the next song starts from an empty bar.
        bar.visibility = View.GONE
        bar.progress = 0
        // 11 is above the threshold that showSongProgress checks, so the next song on this panel
        // starts a new pulse.
        if (RoomManager.chartTask === this) RoomManager.eventMode = 11
    }

    /**
     * The mode is set together with the visible view. A view that is not one of the three hides
     * all of them.
     */
    private fun show(mode: Int, v: View) {
        this.mode = mode
        for (c in arrayOf(listScroll, headerLayout!!, highscore)) c.visibility = if (c === v) View.VISIBLE else View.GONE
    }

    /**
     * Rebuilds every row from scratch and loads it again; no song stays open in this mode.
     */
    private fun showList() {
        show(TYPE_CHARTS, listScroll)
        currentSong = null
        playNextSection = null
        listLayout.removeAllViews()
        // A panel without a country shows the world, "xx".
        val code = countryCode ?: "xx"
        // Tapping the heading opens the flag overlay for the whole panel (row null).
        text(listLayout, "Songs from " + CountryHelper.findEntry(code).fullName + " \u25be", 6.0).setOnClickListener { showFlags(null) }
        countryHint = text(listLayout, "Songs from the whole world are shown. Tap above to choose a country.", 5.0).apply {
            visibility = if (code == "xx") View.VISIBLE else View.GONE
        }
        // Keyboard.rowdescriptions is filled here when empty, so the default rows are written into
        // that shared list once and reused from then on.
        val rows = Keyboard.rowdescriptions
        // rowId is the row type; the country rows keep the country chosen on them.
        if (rows.isEmpty()) for (t in intArrayOf(chartTypeCountry, chartTypeGlobal, typeNew, chartTypeWeb, chartTypePlanet, chartTypeChannel, typeFavorites, typeMine, categoryValentine, categoryClassics))
            // Only the country row gets a country; it uses the panel's code at that moment.
            rows.add(Keyboard.RowDescription(t, if (t == chartTypeCountry) code else ""))
        // Each row is built anew, and each build starts its own load.
        for (d in rows) ChartRow(d.rowId, d.country).build(this, listLayout, host)
        // Posted so the scroll runs after the new rows have been laid out; scrolling before that
        // could not reach the saved position.
        listScroll.post { listScroll.scrollTo(0, lastPosition) }
    }

    /** The flag overlay: picks the country of a row, or of the panel when row is null. */
    fun showFlags(row: ChartRow?) {
        // The country entries are loaded before they are read.
        CountryHelper.initEntries(context)
        flags.removeAllViews()
        flags.visibility = View.VISIBLE
        // The close callback goes on the Back list, so Back closes the overlay before the panel.
        val close = CloseFlagsCallback(flags, this)
        callbacks.add(close)
        if (row == null) flagsCallback = close
        val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(Color.rgb(240, 240, 240)) }
        // The label shows the row's country, else the panel's, else the world.
        val selection = text(col, CountryHelper.findEntry(row?.country ?: countryCode ?: "xx").fullName, 7.0)
        selection.setOnClickListener(CountrySelectionClickListener(row, this, selection, flags))
        val grid = GridLayout(context).apply { columnCount = 6 }
        // Only flags of the current language are listed; if none match, the entries with an empty
        // language are used instead.
        val entries = CountryHelper.entries.filter { it.language == CountryHelper.language }.ifEmpty { CountryHelper.entries.filter { it.language == "" } }
        // One tappable flag per entry in a 6-column grid of 46×33 dp cells; each flag gets the
        // same close callback.
        for (e in entries) grid.addView(icon(e.getFlagResource(context)).apply {
            setOnClickListener(CountryFlagClickListener(e, selection, row, this@ChartPanel, context, flags, close))
            setPadding(Keyboard.dpToPx(3f), Keyboard.dpToPx(3f), Keyboard.dpToPx(3f), Keyboard.dpToPx(3f))
        }, GridLayout.LayoutParams().apply { width = Keyboard.dpToPx(46f); height = Keyboard.dpToPx(33f) })
        col.addView(ScrollView(context).apply { addView(grid) })
        flags.addView(col, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /** Song details (SongModeViews) of song, found at index of row. */
    fun openSong(song: ChartArgs, row: ChartRow?, index: Int) {
        // The scroll position is saved only when leaving the rows, so moving from song to song
        // keeps the list position.
        if (mode == TYPE_CHARTS) lastPosition = listScroll.scrollY
        currentSong = song
        playIndex = index
        // A null row keeps the previous row and category, so playing next still continues in the
        // old row.
        if (row != null) {
            playNextSection = row
            category = row.type
        }
        show(TYPE_SONG, headerLayout!!)
        SongModeViews.buildSongView(this, true, true)
    }

    private fun playNext(step: Int) {
        // songs is keyed by position, so a missing key ends the move silently. Example: playIndex
        // 3 and step -1 opens entry 2; playIndex -1 and step -1 looks up -2 and does nothing.
        val s = playNextSection?.songs?.get(playIndex + step) ?: return
        openSong(s, playNextSection, playIndex + step)
    }

    // Run by the playback thread when a song ends by itself.
    private fun nextAction() = if (playNextSection == null) null else Runnable { main.post { playNext(1) } }

    /**
     * Songs with a cover first show the loading picture until the download replaces it.
     */
    fun createSongImage(song: ChartArgs, holder: RelativeLayout, size: Double): ImageView {
        val img = icon(if (song.cover == 1) R.drawable.loadingrect else R.drawable.chartsicon)
        img.scaleType = ImageView.ScaleType.CENTER_CROP
        holder.addView(img, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        if (song.cover == 1) {
            // The id in the tag tells updateChartViewsAsync that a download has already started.
            img.tag = song.id
            CoverDownloadThread(context, song.id, img, Keyboard.computeSmallTextSize(size).toDouble(), callbacks, R.drawable.chartsicon).start()
        }
        // Only the image created last is remembered, for reloadOpenSong.
        songCover = img
        return img
    }

    fun attachPlayNextImage(holder: RelativeLayout, size: Double): Pair<ImageView, Runnable?> {
        val img = icon(R.drawable.lautsprecher)
        img.imageAlpha = 200
        // Both the speaker icon and the "Play" label are sized from a third of size and placed in
        // the bottom-right corner, one over the other.
        val s = Keyboard.computeSmallTextSize(size / 3)
        for (v in arrayOf(img, text(null, "Play", 5.0).apply { gravity = Gravity.CENTER })) holder.addView(v, RelativeLayout.LayoutParams(s, s).apply {
            addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        })
        // The second value is the play-next action, null when the song did not come from a row.
        return Pair(img, nextAction())
    }

    /** A tap on the cover or play icon plays or stops the song; a long tap on play skips to the next one. */
    fun setPlayLongClick(play: ImageView, cover: ImageView) {
        val toggle = View.OnClickListener {
            val s = currentSong ?: return@OnClickListener
            // The !! runs only when isPlaying is true, which needs that slot to exist. A tap stops
            // the song only if this very song is playing; otherwise this song starts.
            if (isPlaying && chartSlots[currentSlot]!!.playedChartId == s.id) stopPlayback()
            else onSongClicked(ctx = context, resId = -1, song = s, chartId = s.id, rowViews = null, video = null, nextRow = null,
                earlyPlayNextAction = nextAction(), kbWidget = keyboardWidget, forceScroll = false)
        }
        play.setOnClickListener(toggle)
        cover.setOnClickListener(toggle)
        // Consumes the long tap, so no click follows it.
        play.setOnLongClickListener { playNext(1); true }
    }

    /** HD mark on the cover; the HD recording plays in the Pro version only. */
    fun addHdButton(holder: RelativeLayout) {
        // Songs without an HD file get no mark.
        val s = currentSong ?: return
        if (!s.hd) return
        val hd = text(null, "HD", 5.0).apply { setBackgroundColor(Color.argb(180, 255, 255, 255)) }
        holder.addView(hd, RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { addRule(RelativeLayout.ALIGN_PARENT_RIGHT) })
        hd.setOnClickListener {
            // The free build only shows a notice. In Pro each tap creates a new MediaPlayer that
            // starts once prepared and is released when it finishes.
            if (!Keyboard.isHighQuality()) PopupDialog(context, callbacks, "The HD version of this song plays in the Pro version.", Keyboard.getResourceString(R.string.OK))
            else MediaPlayer().apply {
                setDataSource("https://keyboard-charts.example/keyboard/charthd/" + s.hdfile)
                setOnPreparedListener { it.start() }
                setOnCompletionListener { it.release() }
                prepareAsync()
            }
        }
    }

    fun createTitleColumn(song: ChartArgs, views: ChartRowViews): LinearLayout {
        val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; setPadding(Keyboard.dpToPx(5f), 0, Keyboard.dpToPx(5f), 0) }
        views.titleText = text(col, song.title, 6.5).apply { setTypeface(null, Typeface.BOLD) }
        views.artistText = text(col, song.artist, 5.5).apply {
            setTextColor(Color.rgb(140, 50, 50))
            // A tap on the artist opens their profile through their chat id.
            setOnClickListener { openProfile(song.artist, song.country, song.authorChatId.toInt()) }
        }
        return col
    }

    fun addSongDetails(song: ChartArgs, col: LinearLayout, views: ChartRowViews) {
        val line = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val c = CountryHelper.findEntry(song.country)
        // The flag is drawn at 15×10 dp.
        views.flagImage = icon(c.getFlagResource(context)).also { line.addView(it, Keyboard.dpToPx(15f), Keyboard.dpToPx(10f)) }
        views.countryText = text(line, " " + c.fullName, 5.0)
        col.addView(line)
        views.ageText = text(col, song.date, 5.0)
        views.timeText = text(col, song.length, 5.0)
    }

    /** Plays, likes and dislikes; the thumbs send a rating. */
    fun addRatingRow(song: ChartArgs, col: LinearLayout, views: ChartRowViews) {
        val line = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val up = icon(R.drawable.thumbup).also { line.addView(it, Keyboard.dpToPx(16f), Keyboard.dpToPx(16f)) }
        // The "Like" label forwards to the thumb icon.
        text(line, " Like ", 5.0).setOnClickListener { up.performClick() }
        likesView = text(line, "" + song.likes, 5.0)
        // The dislike control is a plain text view with an emoji, not an icon.
        val down = text(line, "   \uD83D\uDC4E ", 5.0)
        dislikesView = text(line, "" + song.dislikes, 5.0)
        views.percentText = text(line, song.percent, 5.0)
        // The percent view is passed along, so the rating can refresh the shown share.
        up.setOnClickListener { rate(song, 1, views.percentText) }
        down.setOnClickListener { rate(song, -1, views.percentText) }
        col.addView(line)
        views.countText = text(col, "\u25b6 " + song.plays, 5.0)
    }

    private fun rate(song: ChartArgs, r: Int, percent: TextView?) {
        // extra: the row type the song was found in; du: ms of the song heard so far.
        val extra = "" + category
        // init fills both slots, so the !! holds once any panel exists.
        val slot = chartSlots[currentSlot]!!
        // Time heard is 0 unless this song is playing in the current slot.
        val du = if (isPlaying && slot.playedChartId == song.id) AppUtils.elapsedRealtime() - slot.playbackPosition else 0L
        RatingSender(extra, this, song.id.toInt(), du, r, likesView, dislikesView, percent).start()
    }

    /** Favourite star and, for the own song, delete. */
    fun addFavoriteColumn(song: ChartArgs, row: LinearLayout) {
        val col = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER }
        val fav = icon(R.drawable.star)
        // The alpha encodes the state, 1 for a favourite and 0.3 otherwise; the click handler
        // reads it to choose add or remove.
        fav.alpha = if (ChartIdSet.getChartIds().contains(song.id.toInt())) 1f else 0.3f
        // The song data rides on the view's tags, because the favourite threads are given only the
        // view.
        fav.setTag(R.string.ChartID, song.id.toInt())
        fav.setTag(R.string.TagAuthor, song.artist)
        fav.setTag(R.string.TagTitle, song.title)
        fav.setTag(R.string.TagLanguage, song.country)
        fav.setTag(R.string.TagChatID, song.authorChatId.toInt())
        fav.setTag(R.string.TagCover, song.cover)
        fav.setTag(R.string.TagHDFile, song.hdfile)
        fav.setOnClickListener {
            // A cacheTimestamp of 0 means no account; the same value is sent as "cid" and compared
            // with author chat ids.
            if (Keyboard.cacheTimestamp == 0L) notLoggedIn()
            else if (it.alpha < 1f) AddFavoriteThread(it, context).start() else RemoveFavoriteThread(it, context).start()
        }
        col.addView(fav, Keyboard.dpToPx(26f), Keyboard.dpToPx(26f))
        col.addView(text(null, "Favorite", 5.0).apply { setOnClickListener { fav.performClick() } }, WRAP_CONTENT, WRAP_CONTENT)
        // The check for > 0 keeps a logged-out user (0) from matching a song with author id 0.
        if (song.authorChatId > 0 && song.authorChatId == Keyboard.cacheTimestamp) col.addView(text(null, "Delete", 5.0).apply {
            setOnClickListener {
                PopupDialog(context, callbacks, "Do you really want to delete your song \"" + song.title + "\" from the charts?",
                    Keyboard.getResourceString(R.string.yes), Runnable { DeleteChatTask(song.id.toInt(), this@ChartPanel, context).start() },
                    Keyboard.getResourceString(R.string.no), null)
            }
        })
        row.addView(col, WRAP_CONTENT, MATCH_PARENT)
    }

    /** Comment field and the comments of the song; swiping the details goes to the next or previous song. */
    fun addCommentSection(song: ChartArgs, body: LinearLayout, animate: Boolean, allowSwipe: Boolean) {
        val input = LinearLayout(context)
        val edit = EditText(context).apply { hint = "Write a comment" }
        // Kept so getSendText can reach the field from outside.
        sendText = edit
        // Starts disabled; ButtonEnabledWatcher on the field is given the button.
        val send = Button(context).apply { text = "Send"; isEnabled = false }
        edit.addTextChangedListener(ButtonEnabledWatcher(send, this))
        input.addView(edit, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        input.addView(send)
        body.addView(input)
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        body.addView(list)
        // The comment list is passed so sendComment can reload it afterwards.
        send.setOnClickListener { sendComment(song, edit, list) }
        loadComments(song, list)
        if (animate) {
            body.alpha = 0f
            body.animate().alpha(1f).setDuration(300)
        }
        // Swiping left opens the next song of the row, swiping right the previous one.
        if (allowSwipe) body.setOnTouchListener(object : AppUtils.SwipeDetector(context) {
            override fun onSwipeLeft(): Boolean { playNext(1); return true }
            override fun onSwipeRight(): Boolean { playNext(-1); return true }
        })
    }

    private fun loadComments(song: ChartArgs, list: LinearLayout) = Thread {
        // Without a connection, ChatLoader gets a two-line list in the same shape as a server
        // notice, "-1" followed by the text.
        val lines = try { request("chartcomments", "id" to "" + song.id, "count" to "50") } catch (e: IOException) { listOf("-1", "No connection to the server.") }
        (context as Activity).runOnUiThread(ChatLoader(lines, list, this, context as Activity, song))
    }.start()

    private fun sendComment(song: ChartArgs, edit: EditText, list: LinearLayout) {
        // notLoggedIn returns Unit, so this only shows the notice and stops.
        if (Keyboard.cacheTimestamp == 0L) return notLoggedIn()
        // Line breaks become spaces, so the message is sent as one line.
        val msg = edit.text.toString().replace('\n', ' ')
        // The field is cleared before the reply arrives.
        edit.setText("")
        Thread {
            val r = try {
                request("chartcommentsend", "id" to "" + song.id, "msg" to msg, "country" to CountryHelper.detectCountry(context), "ns" to "" + Keyboard.keyPresses)
            } catch (e: IOException) { listOf() }
            (context as Activity).runOnUiThread {
                // Two reply lines show the second as a notice. Exactly one line "1" (toString
                // "[1]") means success and shows nothing. Anything else, including the empty list
                // after an IOException, shows the error. The comments are reloaded in every case.
                if (r.size == 2) PopupDialog(context, callbacks, r[1], Keyboard.getResourceString(R.string.OK))
                else if (r.toString() != "[1]") PopupDialog(context, callbacks, "Your comment could not be sent. Please try again.", Keyboard.getResourceString(R.string.OK))
                loadComments(song, list)
            }
        }.start()
    }

    /**
     * Plays chartId (the song) in the next chart slot. resId: icon shown while it plays (-1: the
     * speaker); nextRow: the row to continue with; earlyPlayNextAction runs when the song ends by
     * itself; forceScroll opens the song's details once it plays. rowViews and video are not used.
     */
    fun onSongClicked(ctx: Context, resId: Int, song: ChartArgs, chartId: Long, rowViews: ChartRowViews?, video: View?, nextRow: ChartRow?,
                      earlyPlayNextAction: Runnable?, kbWidget: KeyboardWidget?, forceScroll: Boolean) {
        // ctx must be an Activity; it is cast without a check.
        val act = ctx as Activity
        // A null nextRow keeps the row already set.
        if (nextRow != null) playNextSection = nextRow
        // The shared category is taken from this panel at the moment of the click.
        playingCategory = category
        playingSong = song
        // An earlier loading banner is dismissed first, so only one is shown.
        loadingPanel?.dismiss(act)
        loadingPanel = SlideInPanel(act, Keyboard.makeTextView(ctx, "Loading \"" + song.title + "\" ..."), 10, 15000L, SlideInPanel.topPosition)
        coverImage.setImageResource(if (resId > 0) resId else R.drawable.lautsprecher)
        // Builds failure actions that the playback thread can run from its own thread; each
        // switches to the UI thread, drops the banner and shows msg.
        val fail = { msg: String ->
            Runnable { act.runOnUiThread { loadingPanel?.dismiss(act); PopupDialog(ctx, callbacks, msg, Keyboard.getResourceString(R.string.OK)) } }
        }
        // The three failure actions are passed in this order: the app is too old, playback failed,
        // no connection.
        ChartPlaybackThread(ctx, chartId, earlyPlayNextAction ?: Runnable {}, this, song, kbWidget, forceScroll,
            fail("This song needs a newer version of the app."), fail("The song could not be played."),
            fail("No connection to the server. Please try again later.")).start()
    }

    /** Reloads the song from the server and puts its current data into the given views. */
    fun updateChartViewsAsync(id: Long, flagImage: ImageView?, cover: ImageView, artistText: TextView?, titleText: TextView?, countryText: TextView?,
                              ageText: TextView?, percentText: TextView?, countText: TextView?, timeText: TextView?) = Thread {
        // Any exception or an empty reply ends the thread without touching the views.
        val s = try { fetch(typeSong, "", 1, id).firstOrNull() } catch (e: Exception) { null } ?: return@Thread
        (context as Activity).runOnUiThread {
            val c = CountryHelper.findEntry(s.country)
            flagImage?.setImageResource(c.getFlagResource(context))
            artistText?.text = s.artist
            titleText?.text = s.title
            countryText?.text = " " + c.fullName
            ageText?.text = s.date
            percentText?.text = s.percent
            countText?.text = "\u25b6 " + s.plays
            timeText?.text = s.length
            // The open song is replaced only if it is still the one reloaded, because the user may
            // have moved on meanwhile.
            if (currentSong?.id == id) {
                currentSong = s
                likesView?.text = "" + s.likes
                dislikesView?.text = "" + s.dislikes
            }
            // Starts a cover download only if none was started for this view, which a set tag
            // shows.
            if (s.cover == 1 && cover.tag == null) {
                cover.tag = id
                CoverDownloadThread(context, id, cover, cover.width.toDouble(), callbacks, R.drawable.chartsicon).start()
            }
        }
    }.start()

    /** An account is needed; the form is opened once at a time. */
    fun canUpload(): Boolean {
        // Without an account the notice is shown and the answer is false.
        if (Keyboard.cacheTimestamp == 0L) {
            notLoggedIn()
            return false
        }
        // Also false while the form is open (1) or an upload runs (2).
        return uploadStep == defaultUploadStep
    }

    /** The upload form: one of the saved recordings, its title and a cover picture. */
    fun showUploadForm() {
        // A second call while the form is open or uploading is ignored.
        if (uploadStep != defaultUploadStep) return
        val act = context as Activity
        // first holds the recording URIs and second their names, index-aligned; upload gets
        // first[chosen].
        val files = Keyboard.collectRecordingFiles(act)
        if (files.second.isEmpty()) {
            PopupDialog(act, callbacks, "You have no saved recordings yet. Record and save a song first.", Keyboard.getResourceString(R.string.OK))
            return
        }
        uploadStep = 1
        // The last recording is preselected; taps in the list change chosen, which the Upload
        // action reads when it runs.
        var chosen = files.second.size - 1
        val title = EditText(act).apply { hint = "Title"; setText(files.second[chosen]) }
        // Cancel sets the form back to closed; Upload sends the chosen recording with the trimmed
        // title.
        val pd = PopupDialog(act, callbacks, "<b>Upload a song to the charts</b>", Keyboard.getResourceString(R.string.Cancel), Runnable { uploadStep = defaultUploadStep },
            "Upload", Runnable { upload(files.first[chosen], title.text.toString().trim()) })
        val list = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        for ((i, name) in files.second.withIndex()) text(list, name, 6.0).setOnClickListener {
            chosen = i
            title.setText(name)
            for (j in 0 until list.childCount) list.getChildAt(j)!!.setBackgroundColor(if (j == i) Color.argb(120, 255, 200, 150) else Color.TRANSPARENT)
        }
        // Marks the preselected row with the same colour a tap uses.
        list.getChildAt(chosen)!!.setBackgroundColor(Color.argb(120, 255, 200, 150))
        pd.textLayout.addView(ScrollView(act).apply { addView(list) }, LinearLayout.LayoutParams(MATCH_PARENT, Keyboard.dpToPx(120f)))
        pd.textLayout.addView(title)
        val cover = LinearLayout(act).apply { gravity = Gravity.CENTER_VERTICAL }
        text(cover, "Cover picture: ", 6.0)
        // The cover picker keeps the chosen picture; upload uses it only if changed is set.
        dialogs = ActivityResultHandler(true, 650).also {
            it.requestCode = Keyboard.getChartImageRequestCode()
            it.addChangeButton(act, cover, "Use this picture as the cover?", null)
            // Until a picture is chosen the button shows the cover a song without one gets.
            it.changeButton.setBackgroundResource(R.drawable.chartsicon)
        }
        pd.textLayout.addView(cover)
    }

    private fun upload(uri: String, title: String) {
        val act = context as Activity
        // An empty title aborts before anything is sent and sets the form back to closed.
        if (title.isEmpty()) {
            uploadStep = defaultUploadStep
            PopupDialog(act, callbacks, "Please give your song a title.", Keyboard.getResourceString(R.string.OK))
            return
        }
        // From here isUploading() is true and canUpload() returns false.
        uploadStep = 2
        // No cover is sent unless the user picked a new picture.
        val cover: Bitmap? = dialogs?.takeIf { it.changed }?.selectedImage
        Thread {
            val r = try {
                val song = File(act.cacheDir, "upload.sav")
                // The recording is copied into the cache because the multipart request takes
                // Files; a missing stream fails the !! and ends in the catch below.
                act.contentResolver.openInputStream(Uri.parse(uri))!!.use { i -> song.outputStream().use { i.copyTo(it) } }
                val files = hashMapOf("song" to song)
                // The cover is sent as a JPEG at quality 85.
                if (cover != null) files["cover"] = File(act.cacheDir, "cover.jpg").also { f -> f.outputStream().use { cover.compress(Bitmap.CompressFormat.JPEG, 85, it) } }
                // Account fields are added by request; "h" carries the encoded account name.
                request("chartupload", "title" to title, "country" to CountryHelper.detectCountry(act), "ns" to "" + Keyboard.keyPresses,
                    "h" to AppUtils.encodeAccountName(act, Keyboard.accountId), files = files)
            } catch (e: Exception) {
                AppUtils.log("Upload: $e")
                listOf()
            }
            act.runOnUiThread {
                uploadStep = defaultUploadStep
                // Success is a reply of exactly one line holding a positive number, e.g. ["42"];
                // ["0"], ["x"] or an empty list count as failure. A two-line reply shows its
                // second line.
                if (r.size == 1 && (r[0].toLongOrNull() ?: 0) > 0) {
                    SlideInPanel(act, Keyboard.makeTextView(act, "Song uploaded!"), 10, 4000, SlideInPanel.bottomPosition)
                    refresh(0, 0, null)
                } else PopupDialog(act, callbacks, if (r.size == 2) r[1] else "The song could not be uploaded. Please try again.", Keyboard.getResourceString(R.string.OK))
            }
        }.start()
    }

    private fun showHighscore() {
        show(TYPE_HIGHSCORE, highscore)
        val l = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL }
        highscore.removeAllViews()
        highscore.addView(l)
        // Tapping the heading switches between world and the detected country and rebuilds the
        // list.
        text(l, (if (countryHighscore == 1) CountryHelper.findEntry(CountryHelper.detectCountry(context)).fullName else "World") + " \u25be", 7.0)
            .setOnClickListener { countryHighscore = 1 - countryHighscore; showHighscore() }
        text(l, "You: \uD83D\uDC4D " + songLikes + ", " + subscribers + " " + Keyboard.getResourceString(R.string.Subscribers) + ", " + songsInCharts + " songs", 5.5)
        val loading = text(l, "Loading...", 6.0)
        val rows = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        l.addView(rows)
        // The first 50 entries are requested.
        loadHighscore(this, loading, rows, 50)
    }

    /**
     * An empty country is sent as "xx".
     */
    private fun openProfile(name: String, country: String, chatId: Int) =
        Chat.instance.buildProfileView(context, callbacks, name, -1, country.ifEmpty { "xx" }, Keyboard.languageTag, chatId, -1, -1, null, this, this, 0, 0)

    private fun notLoggedIn() {
        PopupDialog(context, callbacks, Keyboard.getResourceString(R.string.ErrorNotLoggedIn), Keyboard.getResourceString(R.string.OK))
    }

    private fun icon(res: Int) = ImageView(context).apply { setImageResource(res) }

    /**
     * The view is added to parent only when parent is not null; callers with null add it
     * themselves.
     */
    private fun text(parent: ViewGroup?, s: String, size: Double) = Keyboard.createSizedTextView(context, s, size).also { parent?.addView(it) }

    private fun barText(s: String, click: () -> Unit) = text(null, s, 6.0).apply {
        setTextColor(Color.WHITE)
        setPadding(Keyboard.dpToPx(8f), Keyboard.dpToPx(6f), Keyboard.dpToPx(8f), Keyboard.dpToPx(6f))
        setOnClickListener { click() }
    }

    /** One row of songs: a header, a horizontal list of covers and "more". rowId is the row type. */
    class ChartRow(val rowId: Int, var country: String) {
        /**
         * The row type and the row id are the same number.
         */
        val type = rowId
        var countrySelector: TextView? = null
        /**
         * How many songs are requested; loadMore relies on this already counting the new ones.
         */
        var loadedCount = 10
        var scrollView: HorizontalScrollView? = null
        var container: LinearLayout? = null
        var moreView: TextView? = null
        var previewLayout: LinearLayout? = null
        /**
         * Base size passed to computeSmallTextSize for the cover pixels.
         */
        val itemSize = 30
        /**
         * The favourites row leaves the author out.
         */
        val authorVisible = type != typeFavorites
        // Per entry, index-aligned with the views: HD file, cover exists, country, song id,
        // author chat id, HD (1) or not (0).
        val hdFiles = ArrayList<String>()
        val hasCover = ArrayList<Boolean>()
        val countries = ArrayList<String>()
        val songIds = ArrayList<Int>()
        val authorIds = ArrayList<Int>()
        val hdFlags = ArrayList<Int>()
        /**
         * One cover view per entry; its grandparent is taken as the whole entry view.
         */
        val covers = ArrayList<ImageView>()
        val titles = ArrayList<TextView>()
        val names = ArrayList<TextView>()
        val authors = ArrayList<TextView>()
        /**
         * Songs by position in the row, filled by fill and read by playNext and openChartEntry.
         */
        val songs = HashMap<Int, ChartArgs>()

        fun build(p: ChartPanel, list: LinearLayout, window: ViewGroup) {
            val ctx = p.context
            val root = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(0, Keyboard.dpToPx(6f), 0, 0) }
            val head = LinearLayout(ctx)
            head.addView(Keyboard.createSizedTextView(ctx, rowTitle(type) + " ", 6.0).apply { setTypeface(null, Typeface.BOLD) })
            // Only the country row gets a selector, which opens the flag overlay for this row.
            if (type == chartTypeCountry) countrySelector = Keyboard.createSizedTextView(ctx, CountryHelper.findEntry(country).fullName + " \u25be", 6.0).also {
                it.setOnClickListener { p.showFlags(this) }
                head.addView(it)
            }
            root.addView(head)
            container = LinearLayout(ctx)
            scrollView = HorizontalScrollView(ctx).apply { addView(container) }
            root.addView(scrollView)
            // The whole row, header included, is kept as previewLayout.
            previewLayout = root
            list.addView(root)
            // Runs directly on the calling thread with count 0 and scroll offset 0.
            AddPreviewsRunnable(0, this, this, p, window, 0).run()
        }

        // loadedCount already includes the count new entries.
        fun loadMore(count: Int, panel: ChartPanel?, parentwindow: ViewGroup) {
            // The "more" entry is taken out before new entries are added.
            container!!.removeView(moreView)
            // The current horizontal scroll offset is passed along with count.
            AddPreviewsRunnable(count, this, this, panel, parentwindow, scrollView!!.scrollX).run()
        }

        /** Loads the row's first loadedCount songs after delay ms and fills the entries. */
        fun loadPreviews(context: Context?, delay: Int, panel: ChartPanel?) {
            // Without a panel nothing is loaded.
            val p = panel ?: return
            Thread {
                // The delay is slept on the background thread, not the UI thread.
                if (delay > 0) Thread.sleep(delay.toLong())
                // The favourites row is taken from a copy of the local list and is never fetched
                // from the server.
                val list = if (type == typeFavorites) ArrayList(ChartIdSet.favorites) else try {
                    // The country row uses its own country; other rows use the panel's, or "xx".
                    fetch(type, if (type == chartTypeCountry) country else p.countryCode ?: "xx", loadedCount, 0)
                } catch (e: Exception) {
                    AppUtils.log("Charts: row $type not loaded: $e")
                    // A failed load only logs; the entries keep what they showed before.
                    return@Thread
                }
                (p.context as Activity).runOnUiThread { fill(p, list) }
            }.start()
        }

        private fun fill(p: ChartPanel, list: List<ChartArgs>) {
            // Cleared so songs of an earlier load do not stay reachable by position.
            songs.clear()
            // Bounded by both counts. Example: loadedCount 20 with only 10 cover views fills 10
            // entries.
            for (i in 0 until minOf(loadedCount, covers.size)) {
                val item = covers[i].parent.parent as View
                val s = list.getOrNull(i)
                // Entries with no song in the reply are hidden.
                item.visibility = if (s == null) View.GONE else View.VISIBLE
                if (s == null) continue
                songs[i] = s
                titles[i].text = s.title
                names[i].text = s.artist
                authors[i].text = "\uD83D\uDC4D " + s.likes
                // The index-aligned lists are set by position, so each must already hold an entry
                // for every cover or the assignment throws.
                hdFiles[i] = s.hdfile
                hasCover[i] = s.cover == 1
                countries[i] = s.country
                songIds[i] = s.id.toInt()
                authorIds[i] = s.authorChatId.toInt()
                hdFlags[i] = if (s.hd) 1 else 0
                ((covers[i].parent as ViewGroup).getChildAt(2) as ImageView).setImageResource(if (s.hd) R.drawable.star else 0)
                // Clearing the tag lets onScrollChanged download the new cover.
                covers[i].tag = null
                covers[i].setImageResource(if (s.cover == 1) R.drawable.loadingrect else R.drawable.chartsicon)
                item.setOnClickListener { p.openSong(s, this, i) }
                // Favourites: a long tap moves the entry one place to the front.
                if (type == typeFavorites && i > 0) item.setOnLongClickListener { SwapFavoritesTask(i - 1, i, p).start(); true }
            }
            // "more" stays only when the reply filled the row. Example: loadedCount 10 with 10
            // songs shows it; with 7 it is hidden.
            moreView?.visibility = if (list.size >= loadedCount) View.VISIBLE else View.GONE
            onScrollChanged(p)
        }

        /** Starts the cover downloads of the entries scrolled into view. */
        fun onScrollChanged(panel: ChartPanel?) {
            val sv = scrollView ?: return
            val p = panel ?: return
            val size = Keyboard.computeSmallTextSize(itemSize.toDouble())
            // Right edge of the visible area plus one cover. Example: scrollX 300, width 1080 and
            // size 90 give 1470. Before layout the width is 0, so the screen width is used
            // instead.
            val end = sv.scrollX + (if (sv.width > 0) sv.width else Keyboard.screenWidth) + size
            for (i in covers.indices) {
                // Entries without a cover, or whose download has begun, are skipped.
                if (!hasCover[i] || covers[i].tag != null) continue
                // Only in left-to-right layouts are covers past the edge skipped; otherwise every
                // pending cover is loaded.
                if (CountryHelper.ltr && (covers[i].parent.parent as View).left > end) continue
                // The tag is set before the thread starts, so later scroll calls skip this entry.
                covers[i].tag = songIds[i]
                CoverDownloadThread(p.context, songIds[i].toLong(), covers[i], size.toDouble(), p.callbacks, R.drawable.chartsicon).start()
            }
        }
    }

    /**
     * A chart song. authorChatId is its author's chat id, cover 1 when it has a cover; the other values
     * as the server sends them (12 lines per song, see parse).
     */
    class ChartArgs(@JvmField val id: Long, @JvmField val authorChatId: Long, @JvmField val cover: Int, val title: String, val artist: String,
                    val country: String, val hdfile: String, val likes: Int = 0, val dislikes: Int = 0, val plays: Int = 0,
                    val date: String = "", val seconds: Int = 0) {
        /**
         * An empty hdfile or "0" means no HD version.
         */
        val hd get() = hdfile.isNotEmpty() && hdfile != "0"
        // Both counts get +1, so no votes show 50%.
        val percent get() = " (" + (likes + 1) * 100 / (likes + dislikes + 2) + "%)"
        /**
         * Example: 125 seconds give "⏱ 2:05".
         */
        val length get() = "\u23f1 %d:%02d".format(seconds / 60, seconds % 60)

        companion object {
            // Leftover lines that do not make a full song are dropped. Example: 25 lines give 2
            // songs.
            fun parse(l: List<String>) = (0 until l.size / 12).map { i ->
                val x = i * 12
                // Line order per song: id, title, artist, author chat id, country, cover, hdfile,
                // likes, dislikes, plays, date, seconds. A number that does not parse throws, and
                // the callers of fetch catch it.
                ChartArgs(l[x].toLong(), l[x + 3].toLong(), l[x + 5].toInt(), l[x + 1], l[x + 2], l[x + 4], l[x + 6],
                    l[x + 7].toInt(), l[x + 8].toInt(), l[x + 9].toInt(), l[x + 10], l[x + 11].toInt())
            }
        }
    }

    /** The user's favourites in their order, as the sync delivers them. */
    object ChartIdSet {
        /**
         * Favourites added here carry only the fields addFavorite takes; counts and date keep
         * their defaults.
         */
        @JvmField val favorites = ArrayList<ChartArgs>()
        fun clear() = favorites.clear()
        fun addFavorite(chartId: Int, artist: String, title: String, country: String, chatId: Int, cover: Int, hdfile: String) {
            favorites.add(ChartArgs(chartId.toLong(), chatId.toLong(), cover, title, artist, country, hdfile))
        }
        /**
         * A new list is built on every call.
         */
        fun getChartIds(): List<Int> = favorites.map { it.id.toInt() }
        /**
         * Swaps the two positions in place; SwapFavoritesTask gets the indices from fill.
         */
        fun swap(a: Int, b: Int) = Collections.swap(favorites, a, b)
        /**
         * Removes every entry with that id, not just the first.
         */
        fun remove(chartId: Int) = favorites.removeAll { it.id == chartId.toLong() }
    }

    object Favorites {
        // The user's choice to show the favourites on the profile (sent as "fav" by ProfileUploadThread).
        @JvmField var onProfile = false
        /**
         * Only stores the choice; ProfileUploadThread reads onProfile.
         */
        fun updateFavorite(favorite: Boolean) { onProfile = favorite }
    }

    /** The views of the open song that updateChartViewsAsync refreshes. */
    class ChartRowViews {
        var flagImage: ImageView? = null
        var artistText: TextView? = null
        var titleText: TextView? = null
        var countryText: TextView? = null
        var ageText: TextView? = null
        var percentText: TextView? = null
        var countText: TextView? = null
        var timeText: TextView? = null

        companion object {
            /**
             * One shared instance; its fields start null and updateChartViewsAsync skips null
             * views.
             */
            @JvmField val DEFAULT = ChartRowViews()
        }
    }

    companion object {
        // Row types (Keyboard.rowdescriptions rowId), sent as "type" of chartlist.
        const val chartTypeCountry = 1
        const val chartTypeGlobal = 2
        const val chartTypePlanet = 3
        const val chartTypeWeb = 4
        const val chartTypeChannel = 5
        const val typeNew = 6
        const val categoryValentine = 7
        const val categoryClassics = 8
        const val typeFavorites = 9
        const val typeMine = 10
        const val typeSong = 11
        /**
         * Upload state 0, the form being closed.
         */
        const val defaultUploadStep = 0
        /**
         * Values of mode, chosen through show().
         */
        const val TYPE_CHARTS = 1
        const val TYPE_SONG = 2
        const val TYPE_HIGHSCORE = 3

        // Two players that take turns, so the next song loads while one plays.
        @JvmField val chartSlots = arrayOfNulls<EventRecorder>(2)
        /**
         * Index into chartSlots of the slot that isPlaying, rate and setMuted use.
         */
        @JvmField var currentSlot = 0
        // Chat ids of the artists the user subscribed to (sync).
        @JvmField val subscribedChartIds = ArrayList<Long>()
        // Row type of the playing song (chartsplayed "cat").
        @JvmField var playingCategory = 0
        // Songs rated today while logged out.
        var ratedTodayLoggedOut = 0

        // Sync field 9: likes of the user's songs; field 10: subscribers.
        var songLikes = 0
        var subscribers = 0
        // Sync field 8: new likes of the user's songs; field 11: a date; field 13: the user's
        // songs in the charts.
        var newLikes = 0
        var newDate = 0
        /**
         * Also shown in the highscore's "You" line.
         */
        var songsInCharts = 0
        // Highscore of the world (0) or of the user's country (1).
        var countryHighscore = 0
            /**
             * Only showHighscore flips it, between 0 and 1.
             */
            private set
        /**
         * The panel attached now; init checks it to decide whether a new panel shows itself.
         */
        private var open: ChartPanel? = null
        /**
         * The song that last started playing in any panel, opened by a tap on the top-bar cover.
         */
        private var playingSong: ChartArgs? = null
        /**
         * Main-thread handler used by refresh, nextAction and the radio pulse.
         */
        private val main = Handler(Looper.getMainLooper())

        /**
         * Gives other classes the panel's private bar and cover icon.
         */
        fun getProgressBar(p: ChartPanel): ProgressBar? = p.bar
        fun getCoverImage(p: ChartPanel): ImageView? = p.coverImage

        /** Plays the chart songs at 10% (the next one too) or normally again. */
        fun setMuted(p: ChartPanel, muted: Boolean) {
            p.muted = muted
            p.muteButton.alpha = if (muted) 0.3f else 1f
            // Only the player in the current slot changes volume here.
            chartSlots[currentSlot]?.volume = if (muted) 0.1f else 1f
        }

        fun openChartEntry(p: ChartPanel, context: Context, args: ChartArgs) {
            // Does nothing when that song's details are already shown.
            if (p.currentSong?.id != args.id || p.mode != TYPE_SONG)
                // The index is looked up in the current row's songs; -1 when it is not there, so
                // playing next then starts at entry 0.
                p.openSong(args, p.playNextSection, p.playNextSection?.songs?.entries?.find { it.value.id == args.id }?.key ?: -1)
        }

        /** After a rating: reloads the open song's data from the server. */
        fun reloadOpenSong(p: ChartPanel, context: Context) {
            val s = p.currentSong ?: return
            val v = ChartRowViews.DEFAULT
            // Without a cover image the reload is skipped. With the shared empty views only the
            // cover and the like counts change.
            p.updateChartViewsAsync(s.id, v.flagImage, p.songCover ?: return, v.artistText, v.titleText, v.countryText, v.ageText, v.percentText, v.countText, v.timeText)
        }

        fun stopPlayback() {
            // Both slots are stopped, whichever one is playing.
            for (s in chartSlots) s?.stopRecording()
        }

        /** Loads the highscore with count entries (the "more" button asks for 50 more). */
        fun loadHighscore(panel: ChartPanel, label: TextView, layout: LinearLayout, count: Int) {
            // The label is made visible again, since a repeated load (the "more" button) reuses
            // it.
            label.visibility = View.VISIBLE
            // HighscoreLoader runs on its own thread and gets the label and layout to fill.
            Thread(HighscoreLoader(count, panel, label, layout)).start()
        }

        /**
         * One comment row of a song (ChatLoader). args null: message is a notice (no comments,
         * server message); cntHidden > 0: a row telling how many comments were deleted. The
         * author of the song (authorChatId) is marked with a star.
         */
        fun addCommentRow(panel: ChartPanel, activity: Activity, layout: LinearLayout, args: ChartArgs?, date: String, prevDate: String,
                          time: String, prevTime: String, user: String, country: String, theirChatId: Int, authorChatId: Long, message: String,
                          messageId: Long, daysPlayed: Int, likes: Int, cover: Int, cntHidden: Int, chatColor: Int) {
            val k = Keyboard
            // A notice or a deleted count takes the whole row in grey and nothing else is added.
            if (args == null || cntHidden > 0) {
                layout.addView(k.createSizedTextView(activity, if (args == null) message else "($cntHidden deleted)", 5.5).apply {
                    gravity = Gravity.CENTER
                    setTextColor(Color.GRAY)
                }, MATCH_PARENT, WRAP_CONTENT)
                return
            }
            // A date line is added only when the day differs from the row before.
            if (date != prevDate) layout.addView(k.createSizedTextView(activity, date, 5.0).apply { gravity = Gravity.CENTER; setTextColor(Color.GRAY) }, MATCH_PARENT, WRAP_CONTENT)
            // Example head: "Ann ★  12:30  (4 d)  👍 2"; the star marks the song's author, and the
            // thumb is left out when likes is 0.
            val head = k.createSizedTextView(activity, user + (if (theirChatId.toLong() == authorChatId) " \u2605" else "") + "  " + time +
                    "  (" + daysPlayed + " d)" + if (likes > 0) "  \uD83D\uDC4D $likes" else "", 5.0)
            // OR-ing with black forces full opacity, e.g. 0x00FF0000 becomes opaque red; 0 means
            // the default colour.
            head.setTextColor(if (chatColor != 0) Color.BLACK or chatColor else Color.rgb(140, 50, 50))
            head.setOnClickListener { panel.openProfile(user, country, theirChatId) }
            val row = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(k.dpToPx(6f), k.dpToPx(4f), k.dpToPx(6f), k.dpToPx(4f)) }
            row.addView(head)
            row.addView(k.createSizedTextView(activity, message, 6.0))
            layout.addView(row)
        }

        /**
         * Any other type, typeMine included, is titled "My songs".
         */
        private fun rowTitle(type: Int) = when (type) {
            chartTypeCountry -> Keyboard.getResourceString(R.string.ChartsOf)
            chartTypeGlobal -> "World charts"
            chartTypePlanet -> "Best of all time"
            chartTypeWeb -> "Most played"
            chartTypeChannel -> "Your subscriptions"
            typeNew -> "New songs"
            categoryValentine -> "Love songs"
            categoryClassics -> "Classics"
            typeFavorites -> "Favorites"
            else -> "My songs"
        }

        // A POST to keyboard-charts with the account fields (see endpoints in the README).
        private fun request(name: String, vararg fields: Pair<String, String>, files: Map<String, File> = emptyMap()): List<String> {
            // Every call sends the device, the chat id, two password hashes, the app version and
            // the language before its own fields.
            val m = MultipartUtility("https://keyboard-charts.example/keyboard/${name}153326123.php", "UTF-8")
            m.addHeaderField("User-Agent", "Music Keyboard")
            m.addFormField("user", Keyboard.deviceSerial)
            m.addFormField("cid", "" + Keyboard.cacheTimestamp)
            m.addFormField("pw", LoginDialog.hashPassword(Keyboard.username, Keyboard.password))
            m.addFormField("npw", LoginDialog.hashPasswordWithId(Keyboard.cacheTimestamp, Keyboard.password))
            m.addFormField("ver", "306")
            m.addFormField("lang", CountryHelper.country)
            // Fields of the call follow the account fields, and files are added last.
            for ((k, v) in fields) m.addFormField(k, v)
            for ((k, f) in files) m.addFilePart(k, f)
            // The reply comes back as lines; connection errors reach the callers, which catch
            // them.
            return m.finish()
        }

        /**
         * For typeSong the id picks the single song; the other types pass 0.
         */
        private fun fetch(type: Int, country: String, count: Int, id: Long) =
            ChartArgs.parse(request("chartlist", "type" to "" + type, "country" to country, "count" to "" + count, "id" to "" + id))
    }
}
