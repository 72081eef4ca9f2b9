/*
 * Runs the chat screen: one public room or private chat at a time, the friends list and the chat
 * settings in an overlay, and profile cards that other screens can open too. Messages are fetched
 * and sent on worker threads through a multipart request. The reply is a flat list of strings that
 * showMessages reads in groups of ten fields and addMessage draws as rows. The open chat's room
 * and friend id are copied before each network call and compared again on the UI thread, so a
 * result that arrives after the user has switched chats is dropped. The companion holds state that
 * outlives the screen: the friends list guarded by friendsLock, the ignore list, the envelope
 * count, the notification switches and the screen that last attached. onCreate builds the views,
 * onResume opens a chat and starts the 10-second refresh timer, and onPause cancels that timer and
 * stops playback.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.text.InputFilter
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import app.ads.KeyboardCheckedListener
import app.ads.MultipartUtility
import app.popup.ActivityResultHandler
import app.popup.AppUtils
import app.popup.CountryHelper
import app.popup.PopupDialog
import app.popup.SlideInPanel
import app.popup.SoundManager
import app.popup.Translator
import kotlin.concurrent.thread
import org.obvibex.keyboardfree.R
import java.io.File
import java.io.IOException
import java.util.Timer
import javax.crypto.Cipher

/**
 * The chat screen: public rooms (the world and the user's country) and private chats with friends,
 * with smileys, voice messages, pictures and shared songs, plus the friends list and the chat
 * settings (notifications, ignored users, own profile). The companion keeps friends, ignore list
 * and notification switches for the rest of the app and for UpdateService.
 */
class Chat : Activity() {
    /** Public room code ("xx" = world, else a country code), or "" in a private chat. */
    private var room = "xx"
    /**
     * Chat id of the friend in the open private chat; 0 while a public room is open, and every
     * "private or public" test in this class checks friendId > 0.
     */
    private var friendId = 0L
    /** The friend of the open private chat; with the user's name it makes the key of the chat's voice and pictures. */
    var friendName = ""
        private set
    /** Newest message shown: -1 = nothing loaded yet, 0 = the chat is empty. */
    private var shownId = -1L
    /**
     * Number of extra messages requested beyond the base 50; load asks the server for 50 + older,
     * and the "Older messages" button raises it by 50 each time.
     */
    private var older = 0
    /**
     * Created in each onResume and cancelled in onPause, so refreshes run only while the screen is
     * in front.
     */
    private var timer: Timer? = null
    /**
     * Sound ids from SoundManager.loadSound; the level-up one is read by other code through
     * getLevelUpSoundId.
     */
    private var levelUpSound = 0
    private var sentSound = 0
    /**
     * Elapsed time when the current recording started, or 0 when nothing is recording; a finger
     * release only stops and sends while this is above 0.
     */
    private var recordStart = 0L
    /**
     * Set on resume; onPause adds the whole seconds since then to the stored chat time.
     */
    private var resumeTime = 0L
    /**
     * Button of the song started last, so that starting or stopping another song can put ▶ back on
     * its label.
     */
    private var songButton: Button? = null
    /**
     * True only while the overlay shows the friends list; showFriendState redraws the list only in
     * that case.
     */
    private var friendsShown = false
    /**
     * Signature of the friend data last seen by showFriendState; the list is rebuilt only when the
     * new signature differs.
     */
    private var friendsSig = ""
    /**
     * Stack of close actions for popups and the overlay; Back runs the last one, and
     * registerCloseList hands it to the settings in onResume.
     */
    private val closeList = ArrayList<Runnable>()
    /**
     * Picks the picture for a chat message; profilePicture below picks the user's own profile
     * picture. Both are offered every activity result the settings do not consume.
     */
    private val pictures = ActivityResultHandler(false, 800)
    private val profilePicture = ActivityResultHandler(true, 650)
    /**
     * A single Runnable instance, so overlay() and hideOverlay() can find and remove the same
     * entry in closeList.
     */
    private val hideAction = Runnable { hideOverlay() }
    private lateinit var titleView: TextView
    private lateinit var friendsButton: Button
    private lateinit var voiceButton: Button
    private lateinit var pictureButton: Button
    /**
     * Holds the friends list or the settings while either is shown; hidden and emptied by
     * hideOverlay.
     */
    var overlayLayout: ViewGroup? = null
    /** Which of songPlayers plays the current shared song; SongPlayThread alternates it. */
    var songPlayerIndex = 0
    /**
     * Two players for shared songs, created in onCreate; onPause and playSong stop whichever one
     * is playing.
     */
    lateinit var songPlayers: Array<EventRecorder>
    val context: Context get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A notification may start the process here: the chat loads what it needs as Room does,
        // the rank table of its message colours included.
        Keyboard.settings.initAll(this)
        Achievements.initRanks()
        setContentView(R.layout.activity_chat)
        // Set before any other setup so that companion calls made from here on (popup container,
        // friend refresh, getOpenRoom) reach this screen.
        live = this
        overlayLayout = findViewById(R.id.ChatOverlay)
        val s = Keyboard.settings
        songPlayers = arrayOf(EventRecorder(this, s.getSoundThread(), 0), EventRecorder(this, s.getSoundThread(), 0))
        levelUpSound = SoundManager.loadSound(this, R.raw.lvlup)
        sentSound = SoundManager.loadSound(this, R.raw.sent)
        // Reads the four notification switches from notifications.sav into the settings before
        // anything uses them.
        loadNotificationState(this)

        val h = findViewById<LinearLayout>(R.id.ChatHeader)!!
        titleView = s.createTitleView(this, "", 18)
        titleView.setTextColor(Color.WHITE)
        titleView.setPadding(dp(10), 0, 0, 0)
        h.addView(titleView, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        // The label of this button later shows the envelope count, set by showFriendState.
        friendsButton = button(h, "✉") { showFriends() }
        button(h, "\uD83C\uDF0D") { openRoom("xx") }
        val country = CountryHelper.detectCountry(this)
        // A country button is shown only for a real detected country; "xx" (the world code) and ""
        // give none. Its label is the upper-cased code.
        if (country != "xx" && country != "") button(h, country.uppercase()) { openRoom(country) }
        button(h, "⚙") { onSettingsClicked(it) }

        val input = findViewById<EditText>(R.id.ChatInput)!!
        input.addTextChangedListener(ChatInputWatcher(input, this))
        findViewById<View>(R.id.ChatSend)!!.setOnClickListener {
            // Trims the text and folds runs of whitespace into one space, so "  hi \n  there " is
            // sent as "hi there"; text that is empty after trimming sends nothing.
            val text = input.text.toString().trim().replace("\\s+".toRegex(), " ")
            if (text.isNotEmpty()) send("text", text, null)
        }
        val bar = findViewById<LinearLayout>(R.id.ChatSmileys)!!
        // Only the smileys of the user's level and below can be typed; all are shown in messages.
        for (sm in IdGenerator.registry.smileys) if (sm.level <= Achievements.level) {
            val iv = ImageView(this)
            iv.setImageResource(sm.getIconRes())
            iv.setPadding(dp(4), dp(4), dp(4), dp(4))
            // selectionStart is -1 when the field has no cursor, so Math.max puts the smiley at
            // position 0 instead of failing. The code is followed by a space so withSmileys can
            // find it separately.
            iv.setOnClickListener { input.text.insert(Math.max(0, input.selectionStart), sm.code + " ") }
            bar.addView(iv, dp(40), dp(40))
        }

        val extras = findViewById<LinearLayout>(R.id.ChatExtras)!!
        voiceButton = button(extras, "\uD83C\uDFA4") {}
        // Hold to record, release to send.
        voiceButton.setOnTouchListener { v, e ->
            if (e.action == MotionEvent.ACTION_DOWN && SoundManager.startRecording(this, "voice.mp4")) {
                recordStart = AppUtils.elapsedRealtime()
                (v as Button).text = "●"
            } else if ((e.action == MotionEvent.ACTION_UP || e.action == MotionEvent.ACTION_CANCEL) && recordStart > 0) {
                // A recording of 800 ms or less is not sent: a 500 ms tap only shows the hint. A
                // longer one is sent as a voice message from voice.mp4 in the files folder.
                try {
                    SoundManager.stopRecording()
                    if (AppUtils.elapsedRealtime() - recordStart > 800) send("voice", "", File(filesDir, "voice.mp4"))
                    else flash("Hold the button while you speak.")
                } catch (ex: RuntimeException) {
                    // A RuntimeException from stopping or sending gives only a notice; recordStart
                    // and the label are reset below either way.
                    flash("Recording failed.")
                }
                recordStart = 0
                (v as Button).text = "\uD83C\uDFA4"
            }
            true
        }
        pictureButton = button(extras, "\uD83D\uDDBC") {}
        pictures.attachActionButton(pictureButton, "Send this picture?", "✔ Send", Runnable {
            val f = File(filesDir, "chatpicture.jpg")
            // The picked image is written as JPEG at quality 85 to chatpicture.jpg, and that file
            // is what send uploads and encrypts.
            f.outputStream().use { pictures.selectedImage.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            send("picture", "", f)
        })
        button(extras, "♫") {
            // Sharing needs the recordings folder, so the request goes through
            // requestPermissionThen with a ShareSongWithPermissionRef of this screen and the
            // permission explanation text.
            Keyboard.settings.requestPermissionThen(ShareSongWithPermissionRef(this), "To share a song the keyboard needs your recordings folder. Allow it now?", closeList, this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Set again on every resume, because another Chat instance may have replaced the shared
        // reference while this one was in the background.
        live = this
        resumeTime = AppUtils.elapsedRealtime()
        Keyboard.settings.registerCloseList(this, closeList)
        // Marks this screen as the front one for in-app notices and tells a running UpdateService
        // to stay quiet.
        attachActivity(this)
        if (fromNotification) {
            // Opened from a notification: the private chat it names, or the world room for a reply.
            fromNotification = false
            // Either way the chat is opened with open(), which clears the old messages and starts
            // a fresh load.
            if (notificationChatId > 0) openPrivate(notificationChatId, chatName ?: "") else openRoom("xx")
            // Cleared so the next ordinary resume does not reopen the chat the notification named.
            notificationChatId = 0
        } else if (shownId == -1L && friendId == 0L) {
            // Reached when nothing has loaded yet (shownId -1, also left by a failed load) and no
            // private chat is open, so a resume after a lost connection tries again. The friends
            // overlay opens on top when requests or unread chats are waiting.
            openRoom(room)
            if (envelopes > 0) showFriends()
        }
        // A fresh Timer each time, since the one from the last pause was cancelled and a cancelled
        // java.util.Timer cannot schedule again. ChatRefreshTask runs at once and then every 10
        // 000 ms.
        timer = Timer()
        timer!!.schedule(ChatRefreshTask(this), 0, 10000)
    }

    override fun onPause() {
        super.onPause()
        timer?.cancel()
        // Stops any song and any voice playback so no sound continues after the screen leaves the
        // front.
        for (r in songPlayers) if (r.playing.get()) r.stopRecording()
        SoundManager.stopPlayback()
        // Pending flash removals are run now and not after their delay; the loop iterates over a
        // copy so the tasks may change removeChatTasks while it runs.
        for (t in ArrayList(removeChatTasks)) t.run()
        val s = Keyboard.settings
        // Integer division drops the fraction: a visit of 125 400 ms adds 125 seconds.
        s.setChatSeconds(s.getChatSeconds() + ((AppUtils.elapsedRealtime() - resumeTime) / 1000).toInt())
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears the shared reference only if it still points here, so a newer Chat that has
        // already taken over keeps it.
        if (live === this) live = null
    }

    override fun onBackPressed() {
        // Back closes the top popup or overlay first; with none open, a private chat goes back to
        // the friends list; only then does the screen close.
        if (closeList.isNotEmpty()) closeList[closeList.size - 1].run()
        else if (friendId > 0) showFriends()
        else super.onBackPressed()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The settings get the first chance at the result. Only if they do not consume it are the
        // picture handlers offered it, and both receive the same result.
        if (!Keyboard.settings.consumeActivityResult(this, requestCode, resultCode, data)) {
            pictures.onImageResult(this, requestCode, resultCode, data, closeList)
            profilePicture.onImageResult(this, requestCode, resultCode, data, closeList)
        }
    }

    private fun dp(v: Int) = Keyboard.settings.dpToPx(v)

    private fun label(html: String): TextView = Keyboard.settings.createLabel(this, html)

    /**
     * Adds the button to parent through the settings helper and returns it, so callers can change
     * its label or listeners afterwards.
     */
    private fun button(parent: ViewGroup, text: String, click: (View) -> Unit): Button =
        Keyboard.settings.addButton(parent, text, View.OnClickListener(click))

    private fun openRoom(code: String) = open(code, 0, "")

    private fun openPrivate(id: Long, name: String) = open("", id, name)

    private fun open(code: String, id: Long, name: String) {
        // Closing the overlay first keeps Back from closing a stale overlay over the new chat.
        hideOverlay()
        room = code
        friendId = id
        friendName = name
        // Title is "✉ name" for a private chat, "World chat" for "xx", and the country's full name
        // plus " chat" for any other code.
        titleView.text = if (id > 0) "✉ $name" else if (code == "xx") "World chat" else CountryHelper.findEntry(code).fullName + " chat"
        // Voice and picture buttons exist only in private chats, because those files are encrypted
        // for the two names of the chat.
        voiceButton.visibility = if (id > 0) View.VISIBLE else View.GONE
        pictureButton.visibility = voiceButton.visibility
        findViewById<LinearLayout>(R.id.ChatMessages)!!.removeAllViews()
        // open() has already changed room and friendId, so a load for the previous chat that is
        // still running is dropped when it returns.
        updateChat(true, 0)
    }

    /** Reloads the open chat (scrolling to the newest message if asked), with older extra messages. */
    fun updateChat(scroll: Boolean, older: Int) {
        // shownId -2 means a load is in progress. refreshFriends skips its own load while it is
        // set, and because no message id equals -2, showMessages always redraws the result.
        this.older = older
        shownId = -2
        thread { load(scroll) }
    }

    /** Loads the open chat on this (worker) thread and shows it if something changed and the chat is still open. */
    private fun load(scroll: Boolean) {
        // The chat is copied before the blocking request and compared in the UI callback, so a
        // reply for a chat the user has left is never drawn.
        val r = room
        val f = friendId
        val lines = try {
            // The count is 50 + older; after pressing "Older messages" twice (older = 100) it asks
            // for 150.
            request("chatload", "room" to r, "cid2" to "$f", "count" to "${50 + older}")
        } catch (e: IOException) {
            null
        }
        // An IOException becomes null here, which showMessages turns into the "No connection"
        // text.
        runOnUiThread { if (r == room && f == friendId && !isFinishing && !isDestroyed) showMessages(lines, scroll) }
    }

    private fun showMessages(r: List<String>?, scroll: Boolean) {
        val list = findViewById<LinearLayout>(R.id.ChatMessages)!!
        // The reply holds ten strings per message, newest first, so r[0] is the newest id. A reply
        // shorter than ten entries counts as "no messages" (newest 0).
        val newest = if (r != null && r.size >= 10) r[0].toLong() else 0L
        // The same newest id as on screen means nothing changed; returning keeps the user's scroll
        // position. A null reply never takes this exit.
        if (r != null && newest == shownId) return
        list.removeAllViews()
        if (r == null || newest == 0L) {
            // -1 after a failed load lets the next onResume retry; 0 marks a chat that is
            // reachable but empty.
            shownId = if (r == null) -1 else 0
            list.addView(label(when {
                r == null -> "No connection to the chat. Please check your internet connection."
                // A two-entry reply carries a text from the server in r[1], which is shown as it
                // is.
                r.size == 2 -> r[1]
                friendId > 0 -> "No messages yet. Say hello to $friendName!"
                else -> "No messages yet. Be the first to write!"
            }))
            return
        }
        shownId = newest
        if (room == "xx") {
            // The world room has been seen up to here: the Room stops waving.
            newestWorldMessageId = newest
            Keyboard.settings.setCurrentRoomId(newest)
        }
        // The button appears only when the server returned at least as many messages as were asked
        // for. For example, 50 messages with older = 0 offers a reload of 100.
        if (r.size / 10 >= 50 + older) button(list, "Older messages") { updateChat(false, older + 50) }
        // Starts at the last complete group of ten and walks back to 0, so the oldest message is
        // drawn first and the newest ends up at the bottom. A 30-entry reply draws the groups at
        // 20, 10 and 0.
        var i = (r.size / 10 - 1) * 10
        while (i >= 0) {
            val author = r[i + 5].toLong()
            // A message is drawn only when field 8 is "0" and its author (field 5) is not on the
            // ignore list.
            if (r[i + 8] == "0" && ignoredUsers.none { it.chatId == author }) addMessage(list, r, i, author)
            i -= 10
        }
        if (scroll) {
            val sv = findViewById<ScrollView>(R.id.ChatScroll)!!
            // Posted so the scroll runs after the new rows have been laid out; scrolling at once
            // would stop short of the bottom.
            sv.post { sv.fullScroll(View.FOCUS_DOWN) }
        }
    }

    private fun addMessage(list: LinearLayout, r: List<String>, i: Int, author: Long) {
        val s = Keyboard.settings
        val user = r[i + 3]
        val msg = r[i + 4]
        val days = r[i + 6].toInt()
        val likes = r[i + 7].toInt()
        val color = r[i + 9].toInt()
        // The cached timestamp is used as the user's own chat id (request sends it as "cid"), so a
        // match marks the user's own messages.
        val mine = author == s.getCacheTimestamp()
        val row = LinearLayout(this)
        row.orientation = LinearLayout.VERTICAL
        row.setPadding(dp(8), dp(4), dp(8), dp(4))
        row.setBackgroundColor(if (mine) Color.rgb(216, 240, 208) else Color.WHITE)
        val head = s.createDefaultTextView(this, user + "   " + r[i + 1] + " " + r[i + 2])
        // Field 9 is a name colour chosen on the server; 0 means the rank colour worked out from
        // likes and days is used.
        head.setTextColor(if (color != 0) color else Achievements.Rank.colorFor(likes, days, true))
        row.addView(head)
        // Voice and picture files are cached in the cache folder under the name the message
        // carries, with .mp4 or .jpg added.
        val folder = cacheDir.path + "/"
        // "[voice]" is 7 characters, so the rest is the file name. A cached file plays at once;
        // otherwise VoiceDownloadThread fetches it with this row and button.
        if (msg.startsWith("[voice]")) {
            val f = msg.substring(7)
            button(row, "▶ Voice message") { b ->
                if (File("$folder$f.mp4").exists()) playVoiceFile(this, row, b as Button, "$folder$f.mp4")
                else VoiceDownloadThread(f, this, folder, row, b as Button).start()
            }
        } else if (msg.startsWith("[picture]")) {
            // "[picture]" is 9 characters. The image is 160 dp high and is loaded scaled from the
            // cache or downloaded into the ImageView.
            val f = msg.substring(9)
            val iv = ImageView(this)
            iv.adjustViewBounds = true
            row.addView(iv, LinearLayout.LayoutParams(WRAP_CONTENT, dp(160)))
            if (File("$folder$f.jpg").exists()) s.loadScaledImage(iv, "$folder$f.jpg", dp(160).toDouble(), dp(160).toDouble())
            else ImageDownloadThread(f, this, folder, iv).start()
        } else if (msg.startsWith("[song]")) {
            val ref = msg.substring(6).substringBefore("|")
            button(row, "▶ " + msg.substringAfter("|", "Song")) { b -> playSong(b as Button, ref) }
        } else {
            row.addView(s.createDefaultTextView(this, "").apply { text = withSmileys(msg) })
        }
        // The user's own rows get no profile card and no long-press menu.
        if (!mine) {
            head.setOnClickListener {
                // The profile opens with no country (so no flag) and lessons -1 (shown as "-").
                // friendState is 1 when the author is the friend of the open private chat.
                buildProfileView(this, closeList, user, days, "", s.getLanguageTag(), author.toInt(), likes, -1, null, null, null, if (author == friendId) 1 else 0, color)
            }
            // A long press offers Translate into the user's language or Ignore. The name and
            // message are HTML-escaped because the popup text is HTML.
            row.setOnLongClickListener {
                PopupDialog(this, closeList, "<b>" + AppUtils.escapeHtml(user) + ":</b> " + AppUtils.escapeHtml(msg),
                    "Translate", Runnable { Translator.translate(this, msg, s.getLanguage()) },
                    "Ignore", Runnable { IgnoreUserThread("", user, author, this, this).start() },
                    s.getResourceString(R.string.Cancel), null)
                true
            }
        }
        val lp = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        // Own rows are indented 40 dp on the left and other rows 40 dp on the right, so each side
        // reads as one column.
        lp.setMargins(if (mine) dp(40) else 0, dp(3), if (mine) 0 else dp(40), dp(3))
        list.addView(row, lp)
    }

    /**
     * Every occurrence of every smiley code gets a 22 dp image span over the same characters. The
     * text itself is unchanged, so copied text still holds the codes.
     */
    private fun withSmileys(text: String): CharSequence {
        val sp = SpannableString(text)
        for (sm in IdGenerator.registry.smileys) {
            var i = text.indexOf(sm.code)
            while (i >= 0) {
                val d = getDrawable(sm.getIconRes())!!
                d.setBounds(0, 0, dp(22), dp(22))
                sp.setSpan(ImageSpan(d), i, i + sm.code.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                // The search continues after the match, so ":):)" gets two spans, at 0 and at 2.
                i = text.indexOf(sm.code, i + sm.code.length)
            }
        }
        return sp
    }

    /** Plays a shared song ("<id>-<key>"), or stops it when it is playing (label starting with ■). */
    private fun playSong(b: Button, ref: String) {
        // Any song that is playing is stopped first, so at most one plays after this call.
        for (r in songPlayers) if (r.playing.get()) r.stopRecording()
        // A stopped playback runs no finished-listener: the stopped song's button shows ▶ again.
        val stop = b.text.startsWith("■")
        // Decides "stop" from this button's label before the previous button's ■ is reset; that
        // button may be this same one. Pressing a playing song's button therefore only stops it
        // and puts ▶ back.
        songButton?.let { if (it.text.startsWith("■")) it.text = "▶" + it.text.substring(1) }
        songButton = b
        if (stop) return
        // Swaps only the first character, so "▶ My tune" becomes "■ My tune" and the title stays.
        b.text = "■" + b.text.substring(1)
        // Each failure Runnable puts ▶ back on the label and shows its text in an OK popup, on the
        // UI thread because SongPlayThread calls it from its own thread.
        val fail = { text: String -> Runnable { runOnUiThread { b.text = "▶" + b.text.substring(1); PopupDialog(this, closeList, text, Keyboard.settings.getResourceString(R.string.OK)) } } }
        val broken = fail("There is a problem with this song.")
        // The ref "12-ab" is split into id 12 and key "ab"; a ref without "-" gives an empty key.
        SongPlayThread(ref.substringBefore("-").toLong(), ref.substringAfter("-", ""), this, b, broken, broken,
            fail("Could not download the song. Please check your internet connection.")).start()
    }

    /** Sends a message of the given type to the open room or private chat. */
    private fun send(type: String, text: String, file: File?) {
        // Sending needs an account; without one the login popup is offered and nothing is sent.
        if (!loggedIn(this, closeList)) return
        // bannedBy holds the chat ids of users who ignore this user, so a private message to one
        // of them is refused before any upload.
        if (friendId > 0 && bannedBy.contains(friendId.toInt())) {
            PopupDialog(this, closeList, "$friendName does not accept your messages.", Keyboard.settings.getResourceString(R.string.OK))
            return
        }
        // Copied for the worker thread: the upload goes to the chat that was open when Send was
        // pressed, even if the user switches meanwhile.
        val r = room
        val f = friendId
        val n = friendName
        thread {
            val res = try {
                // Voice and pictures go out encrypted for the two names of the chat, which prepareFile
                // undoes on both ends with the name the download threads pass and the open chat's friend.
                val upload = if (file == null || type == "song") file
                else File(filesDir, "upload.bin").also { it.writeBytes(KeyboardState.privateFileCipher(Cipher.ENCRYPT_MODE, file.readBytes(), Keyboard.instance.username, n)) }
                // Text and songs go out as they are; only voice and pictures pass through
                // upload.bin.
                request("chatsend", "name" to Keyboard.settings.getUsername(), "room" to r, "cid2" to "$f", "type" to type, "msg" to text, file = upload)
            } catch (e: IOException) {
                null
            }
            runOnUiThread {
                // Success is a one-entry reply "1" (its list form is "[1]"); a null reply prints
                // as "null" and so counts as failure. Only text messages clear the input field.
                if (res.toString() == "[1]") {
                    if (type == "text") findViewById<EditText>(R.id.ChatInput)!!.setText("")
                    SoundManager.playSound(sentSound)
                    Keyboard.settings.sendAsync("chat", type)
                    flash("✔ Sent")
                    // The chat reloads only if the user is still in the chat the message went to.
                    if (r == room && f == friendId) updateChat(true, 0)
                } else {
                    PopupDialog(this, closeList, if (res != null && res.size >= 2) res[1] else "Your message could not be sent. Please check your internet connection.",
                        Keyboard.settings.getResourceString(R.string.OK))
                }
            }
        }
    }

    /** A short notice in the middle of the chat, removed again by a RemoveViewTask. */
    private fun flash(text: String) {
        // The notice is a full-size transparent layer with the text centred, laid over the whole
        // chat layout.
        val root = findViewById<RelativeLayout>(R.id.ChatLayout)!!
        val v = RelativeLayout(this)
        val t = Keyboard.settings.createDefaultTextView(this, text)
        t.setBackgroundColor(Color.argb(220, 40, 40, 40))
        t.setTextColor(Color.WHITE)
        t.setPadding(dp(16), dp(8), dp(16), dp(8))
        val lp = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        lp.addRule(RelativeLayout.CENTER_IN_PARENT)
        v.addView(t, lp)
        root.addView(v, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        val task = RemoveViewTask(root, v)
        // The removal task is kept in removeChatTasks so onPause can remove the notice early;
        // otherwise it runs after 1 500 ms.
        removeChatTasks.add(task)
        root.postDelayed(task, 1500)
    }

    /** Lets the user pick one of the saved recordings and shares it in the open chat. */
    fun shareSongWithPermission() {
        // first holds content URIs as strings and second holds the names shown, at the same
        // indices.
        val files = Keyboard.settings.collectRecordingFiles(this)
        if (files.second.isEmpty()) {
            PopupDialog(this, closeList, "You have no saved songs yet.", Keyboard.settings.getResourceString(R.string.OK))
            return
        }
        val d = PopupDialog(this, closeList, "<b>Share a song</b>", Keyboard.settings.getResourceString(R.string.Cancel))
        for (i in files.second.indices) {
            button(d.textLayout, files.second[i]) {
                d.dismiss(this, true)
                val uri = files.first[i]
                thread {
                    // The song is copied from its content URI into share.sav on a worker thread;
                    // send then runs on the UI thread with the song's name as the message text.
                    val f = File(filesDir, "share.sav")
                    try {
                        contentResolver.openInputStream(Uri.parse(uri))!!.use { input ->
                            f.outputStream().use { input.copyTo(it) }
                        }
                        runOnUiThread { send("song", files.second[i], f) }
                    } catch (e: Exception) {
                        // A song that cannot be read is only logged; the user sees no message.
                        AppUtils.log("Chat: cannot read song $uri: $e")
                    }
                }
            }
        }
    }

    /** Fills the overlay (friends list or settings) under a title with a close button. */
    private fun overlay(title: String): LinearLayout {
        // The overlay is rebuilt from scratch each time, and friendsShown is cleared; showFriends
        // sets it again after calling this.
        val o = overlayLayout!!
        o.removeAllViews()
        o.visibility = View.VISIBLE
        friendsShown = false
        val l = LinearLayout(this)
        l.orientation = LinearLayout.VERTICAL
        l.setPadding(dp(12), dp(8), dp(12), dp(8))
        val head = LinearLayout(this)
        head.gravity = Gravity.CENTER_VERTICAL
        head.addView(Keyboard.settings.createTitleView(this, title, 20), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        button(head, "✕") { hideOverlay() }
        l.addView(head)
        val sv = ScrollView(this)
        sv.addView(l)
        o.addView(sv)
        // Removing before adding keeps exactly one hideAction in closeList, on top, so Back closes
        // the overlay first.
        closeList.remove(hideAction)
        closeList.add(hideAction)
        return l
    }

    /**
     * Clears the overlay and its close action together, so Back does not run a close for an
     * overlay that is already gone.
     */
    private fun hideOverlay() {
        overlayLayout?.visibility = View.GONE
        overlayLayout?.removeAllViews()
        closeList.remove(hideAction)
        friendsShown = false
    }

    /** The rooms, friend requests and friends; a friend opens the private chat. */
    private fun showFriends() {
        // The friends list can be opened and redrawn repeatedly; overlay() replaces whatever was
        // shown.
        val l = overlay("✉ Friends")
        friendsShown = true
        val s = Keyboard.settings
        button(l, "World chat") { openRoom("xx") }
        val country = CountryHelper.detectCountry(this)
        if (country != "xx" && country != "") button(l, CountryHelper.findEntry(country).fullName + " chat") { openRoom(country) }
        // Without an account, only the rooms and a login offer are shown; a successful login
        // reloads the friends.
        if (s.getCacheTimestamp() == 0L) {
            l.addView(label("Log in to chat with your friends."))
            button(l, s.getResourceString(R.string.LogIn)) { LoginDialog.showUsernameDialog(this, Runnable { refreshFriends(null) }, null, "", closeList) }
            return
        }
        // A copy taken under friendsLock, so a loader thread replacing friends cannot change the
        // list while it is drawn.
        val list = synchronized(friendsLock) { ArrayList(friends ?: ArrayList()) }
        // Newest conversation first, by the id of its newest private message.
        for (f in list.sortedByDescending { it.getLastId() }) {
            // A request that is not accepted shows its message with Accept and Decline, and opens
            // no chat.
            if (!f.isAccepted()) {
                l.addView(label("<b>" + AppUtils.escapeHtml(f.getName()) + "</b> wants to be your friend: " + AppUtils.escapeHtml(f.getLastMessage())))
                val row = LinearLayout(this)
                button(row, "✔ Accept") { FriendAcceptTask(f.getChatId(), this).start() }
                button(row, "✖ Decline") { FriendDeleteRequest(f.getChatId(), this, true, closeList, this).start() }
                l.addView(row)
            } else {
                // The preview is left out when the last message is empty or starts with "[", as
                // media messages do.
                val last = if (f.getLastMessage().isEmpty() || f.getLastMessage().startsWith("[")) "" else ": " + f.getLastMessage()
                val b = button(l, (if (f.getUnreadCount() > 0) "✉ (" + f.getUnreadCount() + ") " else "") + f.getName() + last) { openPrivate(f.getChatId(), f.getName()) }
                b.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                b.setSingleLine()
                b.setOnLongClickListener {
                    PopupDialog(this, closeList, "Remove <b>" + AppUtils.escapeHtml(f.getName()) + "</b> from your friends?", "Remove",
                        Runnable { FriendDeleteRequest(f.getChatId(), this, false, closeList, this).start() },
                        s.getResourceString(R.string.Cancel), null)
                    true
                }
            }
        }
        if (list.none { it.isAccepted() }) l.addView(label("To add a friend, tap a name in the chat, then \"Add friend\"."))
    }

    /** Updates the envelope count and, when it changed, the friends list on screen. */
    private fun showFriendState() {
        // The button shows the envelope count, e.g. "✉ 3", and plain "✉" at 0.
        friendsButton.text = if (envelopes > 0) "✉ $envelopes" else "✉"
        // One string built from chat id, accepted flag, last id and unread count of every entry;
        // any change in these changes the signature.
        val sig = synchronized(friendsLock) { friends?.joinToString { "" + it.getChatId() + it.isAccepted() + it.getLastId() + it.getUnreadCount() } ?: "" }
        // The list is redrawn only when it is on screen and something changed, so the periodic
        // refresh does not reset its scrolling.
        if (sig != friendsSig && friendsShown) showFriends()
        friendsSig = sig
    }

    /** Reloads friends (and the open chat); the chat's timer and the friend threads call it. */
    fun refreshFriends(trigger: Any?) {
        // Runs on its own thread because loading friends blocks on the network. A failure is
        // logged and the chat reload still runs.
        thread {
            try {
                Companion.refreshFriends(false, false)
            } catch (e: Exception) {
                AppUtils.log("Chat: cannot load friends: $e")
            }
            // Skipped while an updateChat load is pending (shownId -2), so two loads of the same
            // chat do not overlap.
            if (shownId != -2L) load(false)
        }
    }

    /** The chat settings: notification switches, own profile and the ignored users. */
    fun onSettingsClicked(v: View?) {
        // Each call rebuilds the settings from the current values.
        val l = overlay("⚙ Chat settings")
        val s = Keyboard.settings
        l.addView(label("<b>Notifications when the keyboard is closed</b>"))
        val grid = GridLayout(this)
        grid.columnCount = 2
        // Keys map to switches as msg → messages, friend → friends, reply → news, abo → abo; a
        // label starts at alpha 0.5 when its switch is off.
        val rows = listOf(Triple("msg", "Private messages", s.isMessagesEnabled()), Triple("friend", "Friend requests", s.isFriendsEnabled()),
            Triple("reply", "Replies to your messages", s.isNewsEnabled()), Triple("abo", "New songs of artists you follow", s.isAboEnabled()))
        for ((key, text, on) in rows) {
            val t = s.createDefaultTextView(this, text)
            t.alpha = if (on) 1f else 0.5f
            val sw = Switch(this)
            sw.isChecked = on
            // The listener gets the key, label and dim value 0.5 so that a change can update the
            // matching setting and the label.
            sw.setOnCheckedChangeListener(KeyboardCheckedListener(this, grid, key, t, 0.5f))
            grid.addView(t)
            grid.addView(sw)
        }
        l.addView(grid)
        // The profile editor is offered only with an account.
        if (s.getCacheTimestamp() != 0L) button(l, "✎ Edit my profile") { editProfile() }
        l.addView(label("<br><b>Ignored users</b>"))
        if (ignoredUsers.isEmpty()) l.addView(label("You ignore nobody."))
        // Iterates over a copy, so an unignore that changes ignoredUsers cannot disturb the loop.
        for (u in ArrayList(ignoredUsers)) {
            val row = LinearLayout(this)
            row.gravity = Gravity.CENTER_VERTICAL
            row.addView(s.createDefaultTextView(this, u.name), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            button(row, "Unignore") { UnignoreUserThread(u.deviceId, u.chatId, this, this, u.name).start() }
            l.addView(row)
        }
    }

    /** Own profile: picture, about-me text and the favourites switch, uploaded with ProfileUploadThread. */
    private fun editProfile() {
        // The overlay is closed so the profile dialog is the top entry of closeList.
        hideOverlay()
        val s = Keyboard.settings
        val about = EditText(this)
        about.hint = "About me"
        about.minLines = 3
        about.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(500))
        val fav = CheckBox(this)
        fav.text = "Show my favorite songs in my profile"
        fav.isChecked = true
        // Reset so that Save uploads a picture only if one was picked in this dialog.
        profilePicture.changed = false
        val d = PopupDialog(this, closeList, "<b>My profile</b>", s.getResourceString(R.string.Cancel), null, "✔ Save", Runnable {
            // The picture goes along only if it was changed and an image exists; it is written as
            // JPEG at quality 85 to profilepicture.jpg for ProfileUploadThread.
            val withPicture = profilePicture.changed && profilePicture.selectedImage != null
            if (withPicture) File(filesDir, "profilepicture.jpg").outputStream().use { profilePicture.selectedImage.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            ProfileUploadThread(withPicture, fav.isChecked, about.text.toString(), this, closeList).start()
        })
        val row = LinearLayout(this)
        row.gravity = Gravity.CENTER_VERTICAL
        profilePicture.addChangeButton(this, row, "Your profile picture", null)
        profilePicture.changeButton.layoutParams = LinearLayout.LayoutParams(dp(60), dp(60))
        // Shows the current profile picture inside the change button, with the app icon as the
        // fallback.
        ProfilePictureDownloadThread(this, s.getCacheTimestamp(), profilePicture.changeButton, dp(60).toDouble(), closeList, R.drawable.appicon).start()
        row.addView(label(" Tap the picture to change it."))
        d.textLayout.addView(row)
        d.textLayout.addView(about, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        d.textLayout.addView(fav)
        // Fills the about-me field with the current text; every other view slot is null, so
        // nothing else loads.
        ProfileLoader(this, s.getCacheTimestamp(), about, null, null, null, null, null, null, null, null, null, null, closeList).start()
    }

    /**
     * A user's profile card in ctx (any activity): picture, rank, trophies, flag, likes,
     * subscribers, lessons and about-me, filled by ProfileLoader, with add-friend, private chat and
     * ignore. daysPlayed/likes (or -1) preset the rank; friendState 1 = already a friend;
     * nameColor 0 = default. The chart panels of the caller are not needed here.
     */
    fun buildProfileView(ctx: Context, closeList: ArrayList<Runnable>?, user: String, daysPlayed: Int, country: String, lang: String,
                         chatId: Int, likes: Int, lessons: Int, deviceId: Any?, songs: ChartPanel?, chatPanel: ChartPanel?,
                         friendState: Int, nameColor: Int) {
        // The popups go on the caller's close list, or on the live chat's list or the settings
        // dialog stack when none is given.
        val s = Keyboard.settings
        val list = closeList ?: getPopupContainer()
        // True for the user's own card, which gets no Ignore button and no private chat.
        val me = chatId.toLong() == s.getCacheTimestamp()
        // Ignore is offered only for another real user (chat id above 0); the ignore thread gets
        // the device id as a string, or "" when there is none.
        val d = if (me || chatId <= 0) PopupDialog(ctx, list, "", "✕")
        else PopupDialog(ctx, list, "", "✕", null, "Ignore", Runnable { IgnoreUserThread(deviceId?.toString() ?: "", user, chatId.toLong(), ctx, live).start() })
        // Kept so that ignoring this user can close the card.
        profileCard = d
        val top = LinearLayout(ctx)
        top.gravity = Gravity.CENTER_VERTICAL
        val pic = ImageView(ctx)
        top.addView(pic, dp(70), dp(70))
        ProfilePictureDownloadThread(ctx, chatId.toLong(), pic, dp(70).toDouble(), list, R.drawable.appicon).start()
        val info = LinearLayout(ctx)
        info.orientation = LinearLayout.VERTICAL
        info.setPadding(dp(10), 0, 0, 0)
        val nameRow = LinearLayout(ctx)
        nameRow.gravity = Gravity.CENTER_VERTICAL
        val name = s.createTitleView(ctx, user, 20)
        if (nameColor != 0) name.setTextColor(nameColor)
        nameRow.addView(name)
        val flag = ImageView(ctx)
        flag.setPadding(dp(8), 0, 0, 0)
        // The flag shows only for a real country code; "" and "xx" hide it.
        if (country != "" && country != "xx") flag.setImageResource(CountryHelper.findEntry(country).getFlagResource(ctx)!!) else flag.visibility = View.GONE
        nameRow.addView(flag, dp(32), dp(16))
        val rank = s.createDefaultTextView(ctx, "")
        // The rank is preset only when both days and likes are known (not -1); otherwise it stays
        // empty for ProfileLoader.
        if (daysPlayed >= 0 && likes >= 0) {
            rank.text = Achievements.Rank.nameFor(likes, daysPlayed)
            rank.setTextColor(Achievements.Rank.colorFor(likes, daysPlayed, true))
        }
        val trophies = LinearLayout(ctx)
        val countryRank = s.createDefaultTextView(ctx, "")
        countryRank.visibility = View.GONE
        for (v in arrayOf(nameRow, rank, trophies, countryRank)) info.addView(v)
        top.addView(info)
        d.textLayout.addView(top)

        val stats = LinearLayout(ctx)
        stats.gravity = Gravity.CENTER_VERTICAL
        val likesLayout = LinearLayout(ctx)
        likesLayout.visibility = View.GONE
        val thumb = ImageView(ctx)
        thumb.setImageResource(R.drawable.thumbup)
        likesLayout.addView(thumb, dp(18), dp(18))
        // Likes are shown as a number only when above 0; the likes row stays hidden until
        // ProfileLoader shows it.
        val likesView = s.createDefaultTextView(ctx, if (likes > 0) "$likes" else "")
        likesLayout.addView(likesView)
        val subsLayout = LinearLayout(ctx)
        subsLayout.visibility = View.GONE
        subsLayout.addView(s.createDefaultTextView(ctx, "   " + s.getResourceString(R.string.Subscribers) + ": "))
        val subsView = s.createDefaultTextView(ctx, "")
        subsLayout.addView(subsView)
        val lessonsView = s.createDefaultTextView(ctx, if (lessons >= 0) "$lessons" else "-")
        stats.addView(likesLayout)
        stats.addView(subsLayout)
        stats.addView(s.createDefaultTextView(ctx, "   " + s.getResourceString(R.string.Lesson) + ": "))
        stats.addView(lessonsView)
        d.textLayout.addView(stats)
        val about = s.createDefaultTextView(ctx, "…")
        about.setPadding(0, dp(8), 0, dp(8))
        d.textLayout.addView(about)

        val actions = LinearLayout(ctx)
        // Friends are either stated by the caller or found as an accepted entry in the friends
        // list, read under friendsLock.
        val isFriend = friendState == 1 || synchronized(friendsLock) { friends?.any { it.getChatId() == chatId.toLong() && it.isAccepted() } == true }
        val add = Button(ctx)
        add.text = "➕ Add friend"
        add.tag = user
        // Starts hidden and is handed to ProfileLoader only for a user who is neither the viewer
        // nor a friend.
        add.visibility = View.GONE
        actions.addView(add)
        if (isFriend && !me) {
            val b = Button(ctx)
            b.text = "✉ Private chat"
            // The card is dismissed before the chat opens, in this screen when ctx is the live
            // chat, or by starting Chat otherwise.
            b.setOnClickListener { d.dismiss(ctx, true); openChatWith(ctx, chatId.toLong(), user) }
            actions.addView(b)
        }
        val tr = Button(ctx)
        tr.text = "Translate"
        tr.setOnClickListener { Translator.translate(ctx, about.text.toString(), lang) }
        actions.addView(tr)
        d.textLayout.addView(actions)
        // Every view that the profile data fills is passed to ProfileLoader, which loads it on its
        // own thread.
        ProfileLoader(ctx, chatId.toLong(), about, trophies, rank, lessonsView, if (me || isFriend) null else add, flag,
            likesView, likesLayout, subsView, subsLayout, countryRank, list).start()
    }

    /** A chat user: device id, chat id and name, as kept in the ignore list. */
    class ChatRoom(val deviceId: String, val chatId: Long, val name: String)

    /**
     * A friend (accepted) or a friend request (not accepted) with the newest private message
     * between the two: its sender, id and text, and the unread count.
     */
    class FriendEntry(private val chatId: Long, private val name: String, private val accepted: Boolean, private val lastSender: Long,
                      private val lastId: Long, private val lastText: String, private val unread: Int) {
        fun getChatId() = chatId
        fun getName() = name
        fun isAccepted() = accepted
        fun getLastSender() = lastSender
        fun getLastId() = lastId
        fun getLastMessage() = lastText
        fun getUnreadCount() = unread
    }

    /** A smiley: its text code in messages, the level that unlocks it and its icon. */
    class Smiley(val code: String, val level: Int, private val icon: Int) {
        fun getIconRes() = icon
    }

    /** Maps the smiley codes of the messages to their icons. */
    object IdGenerator {
        object registry {
            /**
             * The second value is the level that unlocks typing the smiley: at level 1 only ":)"
             * and ":(" are offered, and "8)" needs level 10.
             */
            val smileys = listOf(Smiley(":)", 1, R.drawable.smileyhappy), Smiley(":(", 1, R.drawable.smileysad),
                Smiley(":D", 2, R.drawable.smileylaugh), Smiley(";)", 3, R.drawable.smileywink), Smiley(":O", 4, R.drawable.smileysurprised),
                Smiley("<3", 5, R.drawable.smileylove), Smiley("(m)", 7, R.drawable.smileymusic), Smiley("8)", 10, R.drawable.smileycool))
        }
    }

    companion object {
        /** The chat screen while it exists. */
        private var live: Chat? = null
        /** The screen that attached itself last; in-app message notices show there. */
        private var front: Activity? = null
        /**
         * Guards every read and write of friends across the UI and loader threads; getFriendsLock
         * exposes it to other code.
         */
        private val friendsLock = Any()
        private var lastMsgId = 0L
        /**
         * -1 until showNews first runs, so the first load after start shows no notice; after that
         * it is the highest message id seen.
         */
        private var lastNews = -1L

        /** The chat screen, or a detached one for its profile views when the chat is closed. */
        val instance: Chat get() = live ?: Chat()
        /** New songs of subscribed artists and new public replies since the last sync (force a full sync). */
        @JvmField var aboCount = 0
        @JvmField var flameCount = 0
        /** Server sync values: the admin flag, the envelopes (unread chats and requests), two counters. */
        @JvmField var admin = 0
        @JvmField var envelopes = 0
        @JvmField var chatIntC = 0
        @JvmField var chatIntD = 0
        /**
         * Read by showMessages to hide messages and listed in the settings.
         */
        @JvmField val ignoredUsers = ArrayList<ChatRoom>()
        /**
         * Null until the first loadFriends. It is replaced whole under friendsLock and not changed
         * in place in this code, so a copy taken under the lock stays consistent.
         */
        @JvmField var friends: ArrayList<FriendEntry>? = null
        /** The open profile card, closed when its user is ignored. */
        @JvmField var profileCard: PopupDialog? = null
        /**
         * Removal tasks of flash notices still on screen; onPause runs them all.
         */
        @JvmField val removeChatTasks = ArrayList<Runnable>()
        /** Chat ids of the users who ignore this user. */
        @JvmField var bannedBy = ArrayList<Int>()
        /** Set by a notification tap: open the private chat notificationChatId/chatName, or the world room. */
        var fromNotification = false
        var notificationChatId = 0L
        var chatName: String? = null
        /** Newest message id of the world room, as startTask or the open world room found it. */
        var newestWorldMessageId = 0L
            /**
             * Written only by startTask and by showMessages for the world room.
             */
            private set

        fun getFriendsLock(): Any = friendsLock
        fun getLastMessageId() = lastMsgId
        fun setLastMessageId(id: Long) {
            lastMsgId = id
        }
        /** The room the user chats in, sent with "chat" events. */
        fun getOpenRoom(): String = live?.let { if (it.friendId > 0) "private" else it.room } ?: ""
        fun getLevelUpSoundId(chat: Chat) = chat.levelUpSound
        /**
         * Popups from the companion land on the live chat's close list, or on the settings dialog
         * stack when no chat exists.
         */
        fun getPopupContainer(): ArrayList<Runnable> = live?.closeList ?: Keyboard.settings.getDialogStack()

        /** Looks up the newest world-room message off the UI thread, then runs r there too. */
        fun startTask(r: Runnable) {
            // Asks for a single message of the world room. r runs on this worker thread even when
            // the lookup fails.
            thread {
                try {
                    val l = request("chatload", "room" to "xx", "cid2" to "0", "count" to "1")
                    if (l.size >= 10) newestWorldMessageId = l[0].toLong()
                } catch (e: Exception) {
                    AppUtils.log("Chat: no room state: $e")
                }
                r.run()
            }
        }

        /**
         * Every call posts the account fields (device serial, chat id, two password hashes,
         * version, country, key presses), then the call's own fields and an optional file as
         * "userfile". The endpoint is chosen by name, and the lines returned by finish() are the
         * reply.
         */
        @Throws(IOException::class)
        private fun request(name: String, vararg fields: Pair<String, String>, file: File? = null): List<String> {
            val m = MultipartUtility("https://server.example/keyboard/${name}153326123.php", "UTF-8")
            m.addHeaderField("User-Agent", "Music Keyboard")
            val s = Keyboard.settings
            m.addFormField("user", s.getDeviceSerial())
            m.addFormField("cid", "" + s.getCacheTimestamp())
            m.addFormField("pw", LoginDialog.hashPassword(s.getUsername(), s.getPassword()))
            m.addFormField("npw", LoginDialog.hashPasswordWithId(s.getCacheTimestamp(), s.getPassword()))
            m.addFormField("ver", "306")
            m.addFormField("lang", CountryHelper.detectCountry(s.getContext()))
            m.addFormField("ns", "" + s.getKeyPresses())
            for ((k, v) in fields) m.addFormField(k, v)
            if (file != null) m.addFilePart("userfile", file)
            return m.finish()
        }

        /** True with an account; otherwise offers the login and answers false. */
        private fun loggedIn(a: Activity, list: ArrayList<Runnable>): Boolean {
            // A zero cached timestamp means no account.
            val s = Keyboard.settings
            if (s.getCacheTimestamp() != 0L) return true
            PopupDialog(a, list, s.getResourceString(R.string.ErrorNotLoggedIn), s.getResourceString(R.string.LogIn),
                Runnable { LoginDialog.showUsernameDialog(a, null, null, "", list) }, s.getResourceString(R.string.Cancel), null)
            return false
        }

        /**
         * Loads friends, friend requests and the notice data (friendlist). fromService: the
         * background poll, which shows nothing itself; ignoreNew: what is there now is old news
         * (after a login), so the service is told to pass over it silently.
         */
        @Throws(IOException::class)
        fun loadFriends(fromService: Boolean, ignoreNew: Boolean) {
            // Without an account nothing loads and the previous friend data stays.
            val s = Keyboard.settings
            if (s.getCacheTimestamp() == 0L) return
            // Reply layout: r[0]–r[6] are the notice values, r[7] is the number of friends n, then
            // n groups of seven fields follow.
            val r = request("friendlist")
            s.setAboId(r[0].toInt())
            s.setAboArtist(r[1])
            s.setAboSong(r[2])
            aboCount = r[3].toInt()
            s.setReplyId(r[4].toInt())
            s.setUserText(r[5])
            flameCount = r[6].toInt()
            val list = ArrayList<FriendEntry>()
            // Each group holds chat id, name, accepted ("1"), last sender, last id, last text and
            // unread count; with n = 2 the groups start at 8 and 15.
            for (i in 0 until r[7].toInt()) {
                val x = 8 + i * 7
                list.add(FriendEntry(r[x].toLong(), r[x + 1], r[x + 2] == "1", r[x + 3].toLong(), r[x + 4].toLong(), r[x + 5], r[x + 6].toInt()))
            }
            // Swapped in one step under the lock, so readers see either the old list or the new
            // one.
            synchronized(friendsLock) { friends = list }
            // One envelope per request or per chat with unread messages; one request plus friends
            // with 3 and 0 unread gives 2.
            envelopes = list.count { !it.isAccepted() || it.getUnreadCount() > 0 }
            // After a login the service is told to pass over what is there; otherwise only an
            // in-app load may show a notice.
            if (ignoreNew) shutUp(s.getContext()) else if (!fromService) showNews(list)
        }

        /**
         * Exceptions from loadFriends reach the caller. After a successful load the live chat
         * redraws its envelope count and friends list on the UI thread.
         */
        fun refreshFriends(fromService: Boolean, ignoreNew: Boolean) {
            loadFriends(fromService, ignoreNew)
            live?.let { c -> c.runOnUiThread { c.showFriendState() } }
        }

        /** A new private message while the app is open: a notice on the attached screen. */
        private fun showNews(list: List<FriendEntry>) {
            // Picks the newest accepted chat with unread messages whose last message came from the
            // other user and is newer than lastNews.
            val me = Keyboard.settings.getCacheTimestamp()
            val f = list.filter { it.isAccepted() && it.getUnreadCount() > 0 && it.getLastSender() != me && it.getLastId() > lastNews }.maxByOrNull { it.getLastId() }
            // Example: with lastNews 100, a friend's unread message 120 gives a notice and
            // lastNews becomes 120, so the next poll stays quiet.
            val first = lastNews < 0
            lastNews = Math.max(lastNews, list.maxOfOrNull { it.getLastId() } ?: 0L)
            val a = front
            // No notice on the first load, with no front screen, while it is closing, or when that
            // private chat is already open.
            if (first || f == null || a == null || a.isFinishing || (a === live && live!!.friendId == f.getChatId())) return
            a.runOnUiThread {
                val t = Keyboard.settings.createDefaultTextView(a, "✉ " + f.getName() + ": " + f.getLastMessage())
                t.setOnClickListener { openChatWith(a, f.getChatId(), f.getName()) }
                SlideInPanel(a, t, 10, 5000, SlideInPanel.bottomPosition)
            }
        }

        /**
         * Opens the chat in place when ctx is the live chat. Otherwise the notification fields are
         * set and Chat is started; its onResume then opens the chat.
         */
        private fun openChatWith(ctx: Context, id: Long, name: String) {
            val c = live
            if (c != null && ctx === c) c.openPrivate(id, name)
            else {
                fromNotification = true
                notificationChatId = id
                chatName = name
                ctx.startActivity(Intent(ctx, Chat::class.java))
            }
        }

        /**
         * A friend request first needs an account; context must be an Activity for the login
         * popup.
         */
        fun sendFriendRequestCheck(context: Context, closeList: ArrayList<Runnable>, friendId: Long, theirName: String) {
            if (loggedIn(context as Activity, closeList)) FriendRequestCheck(friendId, theirName, context, closeList).start()
        }

        fun sendFriendRequest(context: Context, closeList: ArrayList<Runnable>, friendId: Long, theirName: String, message: String) {
            FriendRequestSender(friendId, theirName, message, context, closeList).start()
        }

        /**
         * Shows "■ Playing…" and dims the row until the playback callback restores both on the UI
         * thread; context must be an Activity.
         */
        fun playVoiceFile(context: Context, layout: LinearLayout, text: TextView?, path: String) {
            text?.text = "■ Playing…"
            layout.alpha = 0.8f
            SoundManager.playFile(path) {
                (context as Activity).runOnUiThread {
                    text?.text = "▶ Voice message"
                    layout.alpha = 1f
                }
            }
        }

        /**
         * Every screen attaches itself when it resumes: it gets the in-app notices, and a running
         * UpdateService is told to shut up, since the app shows the news itself.
         */
        fun attachActivity(a: Activity) {
            front = a
            UpdateService.startServiceIfNeeded(a)
            shutUp(a)
        }

        fun startUpdateService(c: Context) {
            c.startService(Intent(c, UpdateService::class.java))
        }

        /** Sends UpdateService the "shut up" message (1234): its next poll posts nothing. */
        private fun shutUp(c: Context) {
            val s = Keyboard.settings
            // With all four switches off nothing is sent.
            if (!(s.isMessagesEnabled() || s.isFriendsEnabled() || s.isNewsEnabled() || s.isAboEnabled())) return
            val app = c.applicationContext
            // Binds through the application context with BIND_AUTO_CREATE, which creates the
            // service if it is not running; the message is sent once connected.
            app.bindService(Intent(app, UpdateService::class.java), object : ServiceConnection {
                override fun onServiceConnected(n: ComponentName?, b: IBinder?) {
                    try {
                        if (b != null) Messenger(b).send(Message.obtain(null, 1234))
                    } catch (e: Exception) {
                        AppUtils.log("Chat: UpdateService not told: $e")
                    }
                    // Unbinds right after sending, so each call makes one short connection.
                    app.unbindService(this)
                }

                override fun onServiceDisconnected(n: ComponentName?) {}
            }, Context.BIND_AUTO_CREATE)
        }

        /** Reads the notification switches (notifications.sav: 4 lines of 1/0; all on when missing). */
        fun loadNotificationState(c: Context) {
            val f = File(c.filesDir, "notifications.sav")
            // Any line other than "0" counts as on, and missing lines default to on. A file "1\n0"
            // gives messages on, friends off, news and abo on.
            val on = if (f.exists()) f.readLines().map { it != "0" } else listOf()
            val s = Keyboard.settings
            s.setMessagesEnabled(on.getOrElse(0) { true })
            s.setFriendsEnabled(on.getOrElse(1) { true })
            s.setNewsEnabled(on.getOrElse(2) { true })
            s.setAboEnabled(on.getOrElse(3) { true })
        }

        /**
         * A notification switch of the chat settings changed: key names it, label is its label,
         * dimmed to dim while off. The switches are saved; switching one on starts UpdateService.
         * The grid holds the switches.
         */
        @JvmStatic
        fun bindNotificationToggle(chat: Chat, grid: GridLayout, key: String, label: View, dim: Float, button: CompoundButton, isChecked: Boolean) {
            // Called with the switch's key; any key other than msg, friend or reply sets the abo
            // switch.
            val s = Keyboard.settings
            when (key) {
                "msg" -> s.setMessagesEnabled(isChecked)
                "friend" -> s.setFriendsEnabled(isChecked)
                "reply" -> s.setNewsEnabled(isChecked)
                else -> s.setAboEnabled(isChecked)
            }
            label.alpha = if (isChecked) 1f else dim
            // Writes the four switches in the order loadNotificationState reads them, one "1" or
            // "0" per line.
            File(chat.filesDir, "notifications.sav").writeText(listOf(s.isMessagesEnabled(), s.isFriendsEnabled(), s.isNewsEnabled(), s.isAboEnabled())
                .joinToString("\n") { if (it) "1" else "0" })
            // Reports the change as "key=value", for example "msg=false".
            Keyboard.settings.sendAsync("notifications", "" + key + "=" + isChecked)
            // Only switching one on starts UpdateService; switching one off does not stop it here.
            if (isChecked) startUpdateService(chat)
        }
    }
}
