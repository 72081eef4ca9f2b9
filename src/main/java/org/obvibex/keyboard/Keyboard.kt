package org.obvibex.keyboard

import android.app.Activity
import android.os.Build

/**
 * The app's core object. Its state lives in static fields of KeyboardBase/KeyboardState, so the
 * object, [settings] (≡ [instance]) and Java's `Keyboard.Companion` all share it.
 */
object Keyboard : KeyboardState() {
    @JvmField val instance = KeyboardSettings()
    @JvmField val settings = instance
    /**
     * Java code written against a companion object reaches this same object through this field, so
     * the state stays shared.
     */
    @JvmField val Companion: Keyboard = this
    // Kept equal to the current activity by KeyboardBase.setActivity.
    @JvmField var currentActivity: Activity? = null
    // Rows of the chart panel layout; ChartPanel keeps each row's chosen country here.
    @JvmField val rowdescriptions = ArrayList<RowDescription>()
    /**
     * This is read on every access rather than cached.
     */
    val SDKLevel: Int get() = Build.VERSION.SDK_INT

    open class SettingsLoader : KeyboardState()
    class KeyboardSettings : SettingsLoader()
    enum class NoteLabelMode { NEVER, NONE, CONLY, ALL, DOREMI, SAREGA }
    class RowDescription(@JvmField val rowId: Int, @JvmField var country: String)

    // Sync values (AchievementsSyncThread) that nothing in the app reads; kept as the server sent them.
    private val sync = IntArray(8)
    /**
     * These values are only written here. Each setter overwrites its own slot, so the last sync
     * wins.
     */
    private var treasureInfo = ""
    fun setSyncValueAfterDay(v: Int) { sync[0] = v }
    fun setSyncValueAfterLessons(v: Int) { sync[1] = v }
    fun setLessonPoints(v: Int) { sync[2] = v }
    fun setLessonStars(v: Int) { sync[3] = v }
    fun setVolumeLevel(v: Int) { sync[4] = v }
    fun setKeyWidth(v: Int) { sync[5] = v }
    fun setKeyHeight(v: Int) { sync[6] = v }
    fun setCellHeight(v: Int) { sync[7] = v }
    fun setTreasureInfo(s: String) { treasureInfo = s }
}
