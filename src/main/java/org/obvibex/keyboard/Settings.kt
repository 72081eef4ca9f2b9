/*
 * Shows and edits the keyboard's preferences, which live in the Keyboard, Instruments and
 * KeyboardWidget objects. onCreate loads the stored values and fills the labels and checkboxes,
 * and onPause saves them again. Most on* methods take the clicked View and follow one pattern:
 * change one value within its bounds, then refresh the matching label. Every dialog is a
 * PopupDialog that gets dialogStack, so Back closes the newest one first. Email and username
 * changes are checked here and then sent by background threads that report back to this activity.
 * The feedback dialog checks the word count and then builds a mail intent.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.InputFilter
import android.util.DisplayMetrics
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.ads.AdManager
import ads.SettingsViewIds
import app.popup.AppUtils
import app.popup.CountryHelper
import app.popup.PopupDialog
import app.popup.SoundManager
import org.obvibex.keyboardfree.R

class Settings : Activity() {

    // Cache for views looked up by id
    val viewCache: MutableMap<Int, View> = mutableMapOf()
    /**
     * Looks an id up once and reuses the view afterwards. A null result is not cached, so a
     * missing view is searched again on the next call. The cached views stay valid only while the
     * content view set in onCreate is in place.
     */
    fun findCachedView(id: Int): View? {
        var v = viewCache[id]
        if (v == null) { v = findViewById<View>(id); if (v != null) viewCache[id] = v }
        return v
    }

    /**
     * Twenty slots, but onCreate fills only 0..11; every index is read through AppUtils.positiveModulo(...,
     * 12), which keeps reads inside the filled range.
     */
    private val noteNames: Array<String?> = arrayOfNulls<String>(20)

    // Stack of dialog back actions.
    // Android Back runs the top entry — see onBackPressed().
    val dialogStack: ArrayList<Runnable> = ArrayList()

    private fun handleEmailEntry(editText: EditText, activity: Settings, context: Settings) {
        var newEmail = editText.text.toString().trim { it <= ' ' }
            .replace("\\s+".toRegex(), " ")
        if (newEmail.length > 300) newEmail = newEmail.substring(0, 300)
        if (newEmail != Keyboard.getEmail(activity)) {
            if (newEmail.length > 3 && newEmail.contains("@") && newEmail.contains(".")) {
                AppUtils.log("Renaming Email now!")
                // Only starts the request; the result arrives later through EmailRenameThread.
                context.renameEmail(newEmail)
            } else {
                PopupDialog(
                    activity, context.dialogStack,
                    Keyboard.getResourceString(R.string.InvalidEmail),
                    Keyboard.getResourceString(R.string.OK)
                )
            }
        }
    }

    /**
     * Cancel action of the German feedback dialog; it only logs.
     */
    private fun logCancelFeedback() {
        AppUtils.log("No clicked")
    }

    /**
     * Counts words by splitting the trimmed text on whitespace; dropLastWhile removes a trailing
     * empty entry. Empty text yields zero words, and "Bitte mehr Tasten" yields 3, so both are
     * refused. The refusal popup's action reopens the feedback dialog with the typed text, so
     * nothing is lost.
     */
    private fun checkFeedbackLength(editText: EditText, activity: Settings, context: Settings) {
        val messageText = editText.text.toString().trim { it <= ' ' }
        val parts = messageText.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (parts.size < 8) {
            PopupDialog(
                activity, context.dialogStack,
                "Diese Email ist zu kurz! Bitte beschreibe dein Anliegen in wenigstens 8 Worten ;-)",
                Keyboard.getResourceString(R.string.OK)
            ) { this.reopenFeedbackDialog(context, editText) }
        } else {
            // Sends the text as typed, not the trimmed copy used only for counting.
            context.sendFeedbackMessage(editText.text.toString())
        }
    }

    /**
     * Builds a new feedback dialog filled with the text from the refused attempt.
     */
    private fun reopenFeedbackDialog(context: Settings, editText: EditText) {
        context.showFeedbackDialog(editText.text.toString())
    }

    /**
     * Cancel action of the English feedback dialog; it only logs.
     */
    private fun logCancelFeedbackEnglish() {
        AppUtils.log("No clicked")
    }

    /**
     * Same word count as checkFeedbackLength, with an English refusal text; at least 8 words are
     * needed before the mail is built.
     */
    private fun checkFeedbackLengthEnglish(editText: EditText, activity: Settings, context: Settings) {
        val messageText = editText.text.toString().trim { it <= ' ' }
        val parts = messageText.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        if (parts.size < 8) {
            PopupDialog(
                activity, context.dialogStack,
                "This mail is too short, and I will maybe not understand it. Please explain your idea in at least 8 words!",
                Keyboard.getResourceString(R.string.OK)
            ) { this.reopenFeedbackDialogEnglish(context, editText) }
        } else {
            context.sendFeedbackMessage(editText.text.toString())
        }
    }

    /**
     * Reopens the feedback dialog with the rejected English text prefilled.
     */
    private fun reopenFeedbackDialogEnglish(context: Settings, editText: EditText) {
        context.showFeedbackDialog(editText.text.toString())
    }

    /**
     * Second privacy page, reached from the OK action of the dialog in onPrivacy.
     */
    private fun showPrivacyPolicy(activity: Settings) {
        PopupDialog(
            activity,
            activity.dialogStack,
            Keyboard.getResourceString(R.string.privacy2),
            Keyboard.getResourceString(R.string.OK)
        ).addIcon(activity, R.drawable.privacypolicy, 15, 15)
    }

    /**
     * Normalises the name like an email, with the 18-character cap that onUsername's field also
     * uses. The unchanged-name check runs first, so an unchanged name returns silently before any
     * other check. "  ab  " becomes "ab" and gets the too-short popup. An acceptable name only
     * opens a confirmation, whose Cancel has no action and whose OK starts the rename.
     */
    private fun validateUsername(editText: EditText, activity: Settings, context: Settings) {
        var newUsername = editText.text.toString().trim { it <= ' ' }.replace("\\s+".toRegex(), " ")
        if (newUsername.length > 18) newUsername = newUsername.substring(0, 18)
        if (newUsername == Keyboard.getUsername()) return
        if (newUsername.isEmpty()) {
            PopupDialog(activity, context.dialogStack, Keyboard.getResourceString(R.string.RenameEnterName), Keyboard.getResourceString(R.string.OK))
            return
        }
        if (newUsername.length < 3) {
            PopupDialog(activity, context.dialogStack, newUsername + " " + Keyboard.getResourceString(R.string.LoginIsTooShort), Keyboard.getResourceString(R.string.OK))
            return
        }
        PopupDialog(
            activity, context.dialogStack,
            Keyboard.getResourceString(R.string.SettingsRenameSure1) + " " + newUsername + " " + Keyboard.getResourceString(R.string.SettingsRenameSure2),
            Keyboard.getResourceString(R.string.Cancel),
            null,
            Keyboard.getResourceString(R.string.OK),
            { this.renameUser(context, newUsername) }
        )
    }

    /**
     * Confirmation target that hands the name to renameUsername, which starts the background
     * request.
     */
    private fun renameUser(context: Settings, newUsername: String) {
        context.renameUsername(newUsername)
    }

    private fun noOpUsernameCancel() {}

    /**
     * Loads the sample data of the piano at premiumPianoIndex; preloadSamplesAsync calls it off
     * the UI thread.
     */
    private fun loadSamples(context: Context) {
        Instruments.instruments[Instruments.premiumPianoIndex].loadSamples(context)
    }

    /**
     * Shows the label for frameCount 0 to 6, the range kept by onMetronomMinus and onMetronomPlus;
     * any other value leaves the text as it was.
     */
    private fun updateMetronomText() {
        if (Keyboard.frameCount == 0) (findViewById<View>(R.id.MetronomText) as TextView)
            .setText(Keyboard.getResourceString(R.string.Metronom0))
        else if (Keyboard.frameCount == 1) (findViewById<View>(R.id.MetronomText) as TextView)
            .setText(Keyboard.getResourceString(R.string.Metronom1))
        else if (Keyboard.frameCount == 2) (findViewById<View>(R.id.MetronomText) as TextView)
            .setText(Keyboard.getResourceString(R.string.Metronom2))
        else if (Keyboard.frameCount == 3) (findViewById<View>(R.id.MetronomText) as TextView)
            .setText(Keyboard.getResourceString(R.string.Metronom3))
        else if (Keyboard.frameCount == 4) (findViewById<View>(R.id.MetronomText) as TextView)
            .setText(Keyboard.getResourceString(R.string.Metronom4))
        else if (Keyboard.frameCount == 5) (findViewById<View>(R.id.MetronomText) as TextView)
            .setText(Keyboard.getResourceString(R.string.Metronom5))
        else if (Keyboard.frameCount == 6) (findViewById<View>(R.id.MetronomText) as TextView)
            .setText(Keyboard.getResourceString(R.string.Metronom6))
    }

    /**
     * Maps each note label mode to its text; SAREGA uses a fixed string instead of a resource.
     */
    private fun updateNoteNamesText() {
        when (Keyboard.mode) {
            Keyboard.NoteLabelMode.NEVER -> (findViewById<View>(R.id.NoteNamesText) as TextView).setText(
                Keyboard.getResourceString(R.string.never)
            )
            Keyboard.NoteLabelMode.NONE -> (findViewById<View>(R.id.NoteNamesText) as TextView).setText(
                Keyboard.getResourceString(R.string.onlyLessons)
            )
            Keyboard.NoteLabelMode.CONLY -> (findViewById<View>(R.id.NoteNamesText) as TextView).setText(
                Keyboard.getResourceString(R.string.COnly)
            )
            Keyboard.NoteLabelMode.ALL -> (findViewById<View>(R.id.NoteNamesText) as TextView).setText(
                Keyboard.getResourceString(R.string.AllNotes)
            )
            Keyboard.NoteLabelMode.DOREMI -> (findViewById<View>(R.id.NoteNamesText) as TextView).setText(
                Keyboard.getResourceString(R.string.DoReMi)
            )
            Keyboard.NoteLabelMode.SAREGA -> (findViewById<View>(R.id.NoteNamesText) as TextView).setText("Sa Re Ga")
        }
    }

    /**
     * Names pitch bend levels 1 to 3, the range kept by the pitch bend buttons; other values leave
     * the label unchanged.
     */
    private fun updatePitchBendText() {
        if (Keyboard.getPitchBendLevel() == 1) (findViewById<View>(R.id.PitchBendText) as TextView)
            .setText(Keyboard.getResourceString(R.string.Weak))
        else if (Keyboard.getPitchBendLevel() == 2) (findViewById<View>(R.id.PitchBendText) as TextView)
            .setText(Keyboard.getResourceString(R.string.Medium))
        else if (Keyboard.getPitchBendLevel() == 3) (findViewById<View>(R.id.PitchBendText) as TextView)
            .setText(Keyboard.getResourceString(R.string.Strong))
    }

    /**
     * Asks LoginDialog to send a reset for the current username to the stored email.
     */
    private fun sendRecoveryMail(context: Settings) {
        LoginDialog.sendPasswordReset(context, Keyboard.getUsername(), Keyboard.getEmail(context))
    }

    /**
     * Builds the feedback dialog in German when the language resource is "de", and in English
     * otherwise. The dialog language decides which word check runs on send. The label and input
     * are added to the dialog's textLayout after it is built. The send lambdas keep the input
     * field and read its text only when clicked. previousText restores earlier text after a
     * refused send.
     */
    fun showFeedbackDialog(previousText: String) {
        val messageLabel = TextView(this)
        messageLabel.text = Keyboard.getResourceString(R.string.Message)
        messageLabel.textSize = 20f
        messageLabel.setTextColor(Color.rgb(0, 0, 0))
        val feedbackInput = EditText(this)
        feedbackInput.minLines = 2
        feedbackInput.setText(previousText)
        val feedbackDialog: PopupDialog
        if (Keyboard.getResourceString(R.string.language) == "de") {
            feedbackDialog = PopupDialog(
                this,
                this.dialogStack,
                Html.fromHtml("<b>Feature Request senden</b><br><br>Du vermisst ein Feature oder hast einen Bug entdeckt? Schreib es uns!"),
                "Abbrechen",
                { logCancelFeedback() },
                "Email senden  ✉",
                { checkFeedbackLength(feedbackInput, this, this) }
            )
        } else {
            feedbackDialog = PopupDialog(
                this, this.dialogStack,
                Html.fromHtml("<b>Send feature request or bug report</b><br><br>Your feedback is welcome! You can send a message to the developer now. Explain your idea exactly."),
                "Cancel",
                { logCancelFeedbackEnglish() },
                "Send email ✉",
                { checkFeedbackLengthEnglish(feedbackInput, this, this) }
            )
        }
        feedbackDialog.textLayout.addView(messageLabel)
        feedbackDialog.textLayout.addView(feedbackInput)
    }

    fun onAboutPro(v: View) {
        AdManager.logGoPro(this@Settings)
    }

    /**
     * Checkbox handler; isChecked already holds the new state after the click.
     */
    fun onAnimatedKeys(v: View) {
        Keyboard.setAnimatedKeys((v as CheckBox).isChecked())
    }

    /**
     * Android Back: if any dialogStack entries remain, run the top action.
     * Otherwise default behaviour.
     */
    override fun onBackPressed() {
        if (dialogStack.size > 0) {
            dialogStack[dialogStack.size - 1].run()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Stores the checkbox as size 1 or 0 and flags the keyboard for a refresh so the new key size
     * is drawn.
     */
    fun onBiggerBlackKeys(v: View) {
        val isChecked: Boolean = (v as CheckBox).isChecked()
        if (isChecked) Keyboard.setBlackKeySize(1)
        else Keyboard.setBlackKeySize(0)
        Keyboard.setNeedsRefresh(true)
    }

    /**
     * Same as onBiggerBlackKeys, for the white keys.
     */
    fun onBiggerWhiteKeys(v: View) {
        val isChecked: Boolean = (v as CheckBox).isChecked()
        if (isChecked) Keyboard.setWhiteKeySize(1)
        else Keyboard.setWhiteKeySize(0)
        Keyboard.setNeedsRefresh(true)
    }

    /**
     * Does nothing unless an email is stored, since the recovery mail needs an address. The first
     * button sends the recovery mail, and the second closes the dialog with no action.
     */
    fun onChangePassword(v: View) {
        if (Keyboard.getEmail(this@Settings) != "") {
            PopupDialog(
                this@Settings, this.dialogStack,
                "<b>Change your password</b>\n\n In order to change your password, we can can send a password recovery email to " + Keyboard.getEmail(
                    this@Settings
                ) + ".",
                "Send me recovery mail",
                { this.sendRecoveryMail(this) },
                Keyboard.getResourceString(R.string.Cancel),
                { this.noOpPasswordCancel() }
            )
        }
    }

    /**
     * Keyboard.load runs before any stored value is read, and setContentView before any view
     * lookup. The note names must be filled before the transpose label uses them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppUtils.log("Settings: onCreate")
        Keyboard.load(this)
        setContentView(R.layout.activity_settings)

        // Mirror the background for right-to-left languages
        if (CountryHelper.rtl) {
            findViewById<View>(R.id.SettingsBackground)!!.setScaleX(-1f)
        }

        noteNames[0] = "C"
        noteNames[1] = "C#"
        noteNames[2] = "D"
        noteNames[3] = "D#"
        noteNames[4] = "E"
        noteNames[5] = "F"
        noteNames[6] = "F#"
        noteNames[7] = "G"
        noteNames[8] = "G#"
        noteNames[9] = "A"
        noteNames[10] = "A#"
        noteNames[11] = "B"
        val transposeTextView = findViewById<View>(R.id.TransposeText) as TextView
        val transposeLabel = Keyboard.getResourceString(R.string.Cto)
        // Wraps the transpose offset to a note name. For example, an offset of -2 gives mod 12 =
        // 10, so the label reads "A#".
        transposeTextView.setText(transposeLabel + " " + noteNames[AppUtils.positiveModulo(Keyboard.transpose, 12)])
        (findViewById<View>(R.id.FinetuneText) as TextView).setText(
            AppUtils.formatPercent(Instruments.getFineTune().toDouble()).replace("\u00A0", " ")
        )
        // The account rows are shown only when username, password and chatIdText are
        // all non-empty. The email row additionally needs a stored email.
        if (Keyboard.getUsername() != "" && Keyboard.password != "" && Keyboard.chatIdText != "") {
            (this.findCachedView(SettingsViewIds.usernameLayout) as LinearLayout).setVisibility(View.VISIBLE)
            (this.findCachedView(SettingsViewIds.usernameText) as TextView).setText(Keyboard.getUsername())
            (this.findCachedView(SettingsViewIds.accountLayout) as LinearLayout).setVisibility(View.VISIBLE)
            val emailText = Keyboard.getEmail(this)
            if (emailText != "") {
                (this.findCachedView(SettingsViewIds.emailLayout) as LinearLayout).setVisibility(View.VISIBLE)
                (this.findCachedView(SettingsViewIds.emailText) as TextView).setText(emailText)
            }
        } else {
            // Without a full login the change-username entry is removed from the layout entirely.
            findViewById<View>(R.id.ChangeUsername)!!.visibility = View.GONE
        }
        val animatedCheckbox = findViewById<View>(R.id.animatedkeys) as CheckBox
        val animatedKeys: Boolean = Keyboard.isAnimatedKeys()
        animatedCheckbox.setChecked(animatedKeys)
        val biggerWhiteCheckbox = findViewById<View>(R.id.biggerwhitekeys) as CheckBox
        // Sizes are stored as numbers; any value above 0 counts as checked, matching the 1 or 0
        // written by the handlers.
        val whiteKeySize: Boolean = Keyboard.getWhiteKeySize() > 0
        biggerWhiteCheckbox.setChecked(whiteKeySize)
        val biggerBlackCheckbox = findViewById<View>(R.id.biggerblackkeys) as CheckBox
        val blackKeySize: Boolean = Keyboard.getBlackKeySize() > 0
        biggerBlackCheckbox.setChecked(blackKeySize)
        val loopCheckbox = findViewById<View>(R.id.loopmode) as CheckBox
        val loopMode: Boolean = Keyboard.isLoopMode()
        loopCheckbox.setChecked(loopMode)
        val softKeysCheckbox = findViewById<View>(R.id.softkeyscheckbox) as CheckBox
        val softKeys: Boolean = Keyboard.isSoftKeys()
        softKeysCheckbox.setChecked(softKeys)
        (findViewById<View>(R.id.SettingsDisableCountdown) as CheckBox).setChecked(
            KeyboardWidget.getCountdownDisabled()
        )
        val silentStartCheckbox = findViewById<View>(R.id.SilentStart) as CheckBox
        // Silent start is likewise stored as a number, written as 1 or 0 by onSilentStart.
        val silentStart: Boolean = Keyboard.getSilentStart() > 0
        silentStartCheckbox.setChecked(silentStart)
        // When isHighQuality is true, both pro advert entries are hidden.
        if (Keyboard.isHighQuality()) findViewById<View>(R.id.AboutPro)!!.setVisibility(
            View.GONE
        )
        if (Keyboard.isHighQuality()) findViewById<View>(R.id.ProVersionText)!!.setVisibility(
            View.GONE
        )
        // The bold typefaces below are set after applyFontRecursive, so the bold style is applied
        // last to those two headings.
        Keyboard.applyFontRecursive(findViewById<View>(R.id.SettingsLayout) as ViewGroup)
        (findViewById<View>(R.id.settingsheadline) as TextView).setTypeface(
            Keyboard.getTypeface(),
            Typeface.BOLD
        )
        (findViewById<View>(R.id.GraphicSettings) as TextView).setTypeface(
            Keyboard.getTypeface(),
            Typeface.BOLD
        )
        (findViewById<View>(R.id.SettingsVersion) as TextView).setText("11.75")
        updateNoteNamesText()
        updatePitchBendText()
        updateMetronomText()
        // A swipe in either direction closes the settings screen.
        findViewById<View>(R.id.SettingsScrollView)!!
            .setOnTouchListener(object : AppUtils.SwipeDetector(this) {
                override fun onSwipeLeft(): Boolean {
                    AppUtils.log("Swipe Left!")
                    this@Settings.finish()
                    return false
                }

                override fun onSwipeRight(): Boolean {
                    AppUtils.log("Swipe Right!")
                    this@Settings.finish()
                    return false
                }
            })
        // Appends a diagnostic line at the end of the settings content, showing the API level,
        // screen sizes, navigation bar height and SoundManager.maxStreams.
        val versionDebugLabel = TextView(this)
        var debugMetrics = "Android: " + Build.VERSION.SDK_INT + ", Screen: "
        // getRealMetrics exists from API 17, so older devices show only the API level and streams.
        if (Build.VERSION.SDK_INT >= 17) {
            val metrics = DisplayMetrics()
            windowManager.defaultDisplay.getMetrics(metrics)
            val screenHeight: Int = metrics.heightPixels
            val screenWidth: Int = metrics.widthPixels
            // The same metrics object is refilled with the full display size, including system
            // bars, for comparison with the app area read above. The "Already fullscreen." note is
            // appended without a leading space.
            windowManager.defaultDisplay.getRealMetrics(metrics)
            val fullscreenHeight: Int = metrics.heightPixels
            val fullscreenWidth: Int = metrics.widthPixels
            debugMetrics += "W: " + screenWidth + " H:" + screenHeight
            debugMetrics += " Fullscreen W: " + fullscreenWidth + " H:" + fullscreenHeight
            if (fullscreenHeight == screenHeight && fullscreenWidth == screenWidth) debugMetrics += "Already fullscreen."
            debugMetrics += " NavBar: " + Keyboard.getNavigationBarHeight(this)
        }
        debugMetrics += " Streams:" + SoundManager.maxStreams
        versionDebugLabel.text = debugMetrics
        versionDebugLabel.setTextColor(Color.rgb(0, 0, 0))
        val settingsContent = findViewById<View>(R.id.SettingsContent) as LinearLayout
        settingsContent.addView(versionDebugLabel)
    }

    override fun onDestroy() {
        super.onDestroy()
        AppUtils.log("Settings: Destroy")
    }

    fun onDisableCountdown(v: View) {
        KeyboardWidget.setCountdownDisabled((v as CheckBox).isChecked())
    }

    /**
     * The 300-character filter matches the cut in handleEmailEntry, and the field starts with the
     * current address. OK runs handleEmailEntry, and Cancel has no action.
     */
    fun onEmail(v: View) {
        val editText = EditText(this)
        editText.setSingleLine()
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(300))
        editText.setText(Keyboard.getEmail(this))
        PopupDialog(
            this, this.dialogStack,
            Keyboard.getResourceString(R.string.EnterNewEmailaddress),
            Keyboard.getResourceString(R.string.Cancel),
            { this.noOpEmailCancel() },
            Keyboard.getResourceString(R.string.OK),
            { this.handleEmailEntry(editText, this, this) }
        ).textLayout.addView(editText)
    }

    /**
     * Opens the feedback dialog with an empty message.
     */
    fun onFeatureRequest(v: View) {
        showFeedbackDialog("")
    }

    fun onFinetuneMinus(v: View) {
        val fineTune: Int = Instruments.getFineTune()
        // The check allows a step down from -10, so the lowest fine tune is -11. A test note
        // 13 above the transpose offset is then played with the new tuning.
        if (fineTune >= -10) {
            // The label is formatted by formatPercent, and non-breaking spaces are replaced by
            // plain spaces before display.
            Instruments.setFineTune(fineTune - 1)
            (findViewById<View>(R.id.FinetuneText) as TextView).setText(
                AppUtils.formatPercent(
                    Instruments.getFineTune().toDouble()
                ).replace("\u00A0", " ")
            )
            val testNote: Int = Keyboard.transpose + 13
            val testInstrument = Instruments.instruments[Instruments.premiumPianoIndex]
            Instruments.Tune(testNote, 0L, testInstrument).playSound()
        }
    }

    /**
     * Together with onFinetuneMinus, this keeps fine tune in -11..11. After each step a test note
     * is played with the new tuning.
     */
    fun onFinetunePlus(v: View) {
        val fineTune: Int = Instruments.getFineTune()
        // The check allows a step up from 10, so the highest fine tune is 11.
        if (fineTune <= 10) {
            Instruments.setFineTune(fineTune + 1)
            (findViewById<View>(R.id.FinetuneText) as TextView).setText(
                AppUtils.formatPercent(
                    Instruments.getFineTune().toDouble()
                ).replace("\u00A0", " ")
            )
            val testNote: Int = Keyboard.transpose + 13
            val testInstrument = Instruments.instruments[Instruments.premiumPianoIndex]
            Instruments.Tune(testNote, 0L, testInstrument).playSound()
        }
    }

    fun onLoopMode(v: View) {
        Keyboard.setLoopMode((v as CheckBox).isChecked())
    }

    /**
     * Lowers frameCount no further than 0; the label is refreshed even when nothing changed.
     */
    fun onMetronomMinus(v: View) {
        if (Keyboard.frameCount > 0) Keyboard.setFrameCount(Keyboard.frameCount - 1)
        updateMetronomText()
    }

    /**
     * Raises frameCount no higher than 6, the last value updateMetronomText can show.
     */
    fun onMetronomPlus(v: View) {
        if (Keyboard.frameCount < 6) Keyboard.setFrameCount(Keyboard.frameCount + 1)
        updateMetronomText()
    }

    /**
     * Cycles backwards: ALL → CONLY → NONE → NEVER → SAREGA → DOREMI → ALL. This is the exact
     * reverse of onNoteNamePlus, so every mode stays reachable in both directions.
     */
    fun onNoteNameMinus(v: View) {
        if (Keyboard.mode === Keyboard.NoteLabelMode.ALL) {
            Keyboard.setMode(Keyboard.NoteLabelMode.CONLY)
        } else if (Keyboard.mode === Keyboard.NoteLabelMode.CONLY) {
            Keyboard.setMode(Keyboard.NoteLabelMode.NONE)
        } else if (Keyboard.mode === Keyboard.NoteLabelMode.NONE) {
            Keyboard.setMode(Keyboard.NoteLabelMode.NEVER)
        } else if (Keyboard.mode === Keyboard.NoteLabelMode.NEVER) {
            Keyboard.setMode(Keyboard.NoteLabelMode.SAREGA)
        } else if (Keyboard.mode === Keyboard.NoteLabelMode.DOREMI) {
            Keyboard.setMode(Keyboard.NoteLabelMode.ALL)
        } else if (Keyboard.mode === Keyboard.NoteLabelMode.SAREGA) {
            Keyboard.setMode(Keyboard.NoteLabelMode.DOREMI)
        }
        updateNoteNamesText()
    }

    /**
     * Cycles NEVER → NONE → CONLY → ALL → DOREMI → SAREGA → NEVER, the forward order that
     * onNoteNameMinus reverses.
     */
    fun onNoteNamePlus(v: View) {
        if (Keyboard.mode === Keyboard.NoteLabelMode.NEVER) {
            Keyboard.setMode(Keyboard.NoteLabelMode.NONE)
        } else if (Keyboard.mode === Keyboard.NoteLabelMode.NONE) {
            Keyboard.setMode(Keyboard.NoteLabelMode.CONLY)
        } else if (Keyboard.mode === Keyboard.NoteLabelMode.CONLY) {
            Keyboard.setMode(Keyboard.NoteLabelMode.ALL)
        } else if (Keyboard.mode === Keyboard.NoteLabelMode.ALL) {
            Keyboard.setMode(Keyboard.NoteLabelMode.DOREMI)
        } else if (Keyboard.mode === Keyboard.NoteLabelMode.DOREMI) {
            Keyboard.setMode(Keyboard.NoteLabelMode.SAREGA)
        } else if (Keyboard.mode === Keyboard.NoteLabelMode.SAREGA) {
            Keyboard.setMode(Keyboard.NoteLabelMode.NEVER)
        }
        updateNoteNamesText()
    }

    /**
     * Saves whenever the screen leaves the foreground, so values changed by the handlers are
     * written to storage.
     */
    override fun onPause() {
        AppUtils.log("Settings: Pause")
        super.onPause()
        Keyboard.saveSettings("")
    }

    /**
     * Pitch bend stays within 1..3 across both buttons.
     */
    fun onPitchBendMinus(v: View) {
        if (Keyboard.getPitchBendLevel() > 1) Keyboard.setPitchBendLevel(Keyboard.getPitchBendLevel() - 1)
        updatePitchBendText()
    }

    fun onPitchBendPlus(v: View) {
        if (Keyboard.getPitchBendLevel() < 3) Keyboard.setPitchBendLevel(Keyboard.getPitchBendLevel() + 1)
        updatePitchBendText()
    }

    /**
     * Shows the pro or free privacy text depending on isHighQuality; OK leads to the second page
     * in showPrivacyPolicy.
     */
    fun onPrivacy(v: View) {
        PopupDialog(
            this, this.dialogStack,
            Keyboard.getResourceString(if (Keyboard.isHighQuality()) R.string.privacy1pro else R.string.privacy1),
            Keyboard.getResourceString(R.string.OK),
            { this.showPrivacyPolicy(this) }
        ).addIcon(this, R.drawable.privacypolicy, 15, 15)
    }

    /**
     * Each resume attaches the chat to this activity, starts a new sample preload thread and sends
     * a "Settings" notice through Keyboard.sendAsync.
     */
    override fun onResume() {
        super.onResume()
        AppUtils.log("Settings: onResume")
        Chat.attachActivity(this)
        preloadSamplesAsync(this)
        Keyboard.sendAsync("Settings", "")
    }

    fun onSilentStart(v: View) {
        val isChecked: Boolean = (v as CheckBox).isChecked()
        if (isChecked) Keyboard.setSilentStart(1)
        else Keyboard.setSilentStart(0)
    }

    fun onSoftKeys(v: View) {
        Keyboard.setSoftKeys((v as CheckBox).isChecked())
    }

    override fun onStop() {
        super.onStop()
        AppUtils.log("Settings: Stop")
    }

    /**
     * The check allows a step from -5, so the lowest offset is -6. The label wraps with
     * positiveModulo, so -6 gives index 6 and reads "F#". A test note is then played in the
     * background.
     */
    fun onTransposeMinus(v: View) {
        if (Keyboard.transpose >= -5) {
            Keyboard.setTranspose(Keyboard.transpose - 1)
            val transposeTextView = findViewById<View>(R.id.TransposeText) as TextView
            val transposeLabel = Keyboard.getResourceString(R.string.Cto)
            transposeTextView.setText(transposeLabel + " " + noteNames[AppUtils.positiveModulo(Keyboard.transpose, 12)])
            val testNote: Int = Keyboard.transpose + 13
            val testInstrument = Instruments.instruments[Instruments.premiumPianoIndex]
            Instruments.Tune(testNote, 0L, testInstrument, 0, 0.5f).playInBackground()
        }
    }

    /**
     * The check allows a step from 6, so the highest offset is 7, which gives index 7 and reads
     * "G".
     */
    fun onTransposePlus(v: View) {
        if (Keyboard.transpose <= 6) {
            Keyboard.setTranspose(Keyboard.transpose + 1)
            AppUtils.log("Transpose is now " + Keyboard.transpose)
            val transposeTextView = findViewById<View>(R.id.TransposeText) as TextView
            val transposeLabel = Keyboard.getResourceString(R.string.Cto)
            transposeTextView.setText(transposeLabel + " " + noteNames[AppUtils.positiveModulo(Keyboard.transpose, 12)])
            val testNote: Int = Keyboard.transpose + 13
            val testInstrument = Instruments.instruments[Instruments.premiumPianoIndex]
            Instruments.Tune(testNote, 0L, testInstrument, 0, 0.5f).playInBackground()
        }
    }

    /**
     * Same dialog shape as onEmail, with an 18-character field matching the cap in
     * validateUsername.
     */
    fun onUsername(v: View) {
        val editText = EditText(this)
        editText.setSingleLine()
        editText.filters = arrayOf<InputFilter>(InputFilter.LengthFilter(18))
        editText.setText(Keyboard.getUsername())
        PopupDialog(
            this, this.dialogStack,
            Keyboard.getResourceString(R.string.EnterNewUsername),
            Keyboard.getResourceString(R.string.Cancel),
            { this.noOpUsernameCancel() },
            Keyboard.getResourceString(R.string.OK),
            { this.validateUsername(editText, this, this) }
        ).textLayout.addView(editText)
    }

    /**
     * Starts a new thread on each call to load the piano samples away from the UI thread.
     */
    fun preloadSamplesAsync(c: Context) {
        val preloadThread = Thread { loadSamples(c) }
        preloadThread.start()
    }

    /**
     * Returns at once; EmailRenameThread posts its outcome back to this activity.
     */
    fun renameEmail(newEmail: String) {
        AppUtils.log("Settings: Renaming Email to " + newEmail)
        EmailRenameThread(newEmail, this).start()
    }

    /**
     * Returns at once; UsernameRenameThread shows the outcome and updates the name label.
     */
    fun renameUsername(newUsername: String) {
        UsernameRenameThread(newUsername, this).start()
    }

    /**
     * The subject carries the pro marker and, for a positive cacheTimestamp, that value in hex.
     * For example, 255 gives "Request #ff for Music Keyboard 11.75", and 0 gives "Request for
     * Music Keyboard 11.75".
     */
    fun sendFeedbackMessage(body: String) {
        try {
            AppUtils.log("Message was :" + body)
            val modeLabel = if (Keyboard.isHighQuality()) " Pro" else ""
            val requestIdLabel = if (Keyboard.cacheTimestamp > 0) "#" + java.lang.Long.toHexString(Keyboard.cacheTimestamp) + " " else ""
            val title = "Request $requestIdLabel" + "for Music Keyboard$modeLabel 11.75"
            // Below Android Q a SENDTO mailto intent carries the address in its URI. From Q on, a
            // SEND intent carries the address, subject and text as extras. Its selector is a bare
            // mailto SENDTO, so the chooser offers mail apps only.
            if (Keyboard.SDKLevel < Build.VERSION_CODES.Q) {
                val intent = Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "info@feedback.example", null))
                intent.putExtra("android.intent.extra.SUBJECT", title)
                intent.putExtra("android.intent.extra.TEXT", body)
                startActivity(Intent.createChooser(intent, Keyboard.getResourceString(R.string.SendFeedbackBy)))
            } else {
                val plainIntent = Intent("android.intent.action.SENDTO")
                plainIntent.setData(Uri.parse("mailto:"))
                val feedbackIntent = Intent("android.intent.action.SEND")
                // The EMAIL extra must be an array of addresses; here it holds one, filled by the
                // loop.
                val addresses = Array<String?>(1) { "" }
                var addressIndex = 0
                while (addressIndex < 1) {
                    addresses[addressIndex] = "info@feedback.example"
                    ++addressIndex
                }
                feedbackIntent.putExtra("android.intent.extra.EMAIL", addresses)
                feedbackIntent.putExtra("android.intent.extra.SUBJECT", title)
                feedbackIntent.putExtra("android.intent.extra.TEXT", body)
                feedbackIntent.setSelector(plainIntent)
                startActivity(Intent.createChooser(feedbackIntent, Keyboard.getResourceString(R.string.SendFeedbackBy)))
            }
        } catch (sendError: Exception) {
            // Any failure while building or starting the intent is shown with its localized
            // message instead of crashing the screen.
            PopupDialog(
                this, this.dialogStack,
                Keyboard.getResourceString(R.string.ErrorSendFeedback) + " \n \n (" + sendError.getLocalizedMessage() + ")",
                Keyboard.getResourceString(R.string.OK)
            )
        }
    }

    private fun noOpPasswordCancel() {}

    private fun noOpEmailCancel() {}
}
