/*
 * Loads a saved recording into the studio in two guarded stages. First it reads the .sav file into
 * the recorder and remembers it as the last file in settings. Then it derives the play offset and
 * view count and rebuilds the timeline, layers and beat bars on the UI thread. A failure in either
 * stage clears the remembered file, dismisses the panel and shows an error panel. A runnable
 * posted 10 ms later then finishes the studio setup and removes the blocker view.
 */
package org.obvibex.keyboard

import android.os.Environment
import android.view.View
import android.widget.RelativeLayout
import app.popup.AppUtils
import app.popup.SlideInPanel
import org.obvibex.keyboardfree.R

class LoadFileTask(
    private val title: String,
    private val studio: Studio,
    private val name: String,
    private val pop: SlideInPanel,
    private val blocker: View
) : () -> Unit {
    override fun invoke() {
        loadFile()
    }

    fun loadFile() {
        var throwable: Throwable? = null
        var tempo = 0
        var delay = 0L

        try {
            AppUtils.log("Studio: Loading File now.... Part 1 $title")
            // The file path is the external storage directory plus MusicKeyboard/Recordings/ plus
            // the name plus .sav; the title is passed alongside it.
            studio.getRecorder().loadFromUri(
                studio,
                Environment.getExternalStorageDirectory().toString() + "/MusicKeyboard/Recordings/" + name + ".sav", title, -1
            )
            AppUtils.log("Part 1: Loaded Recorder with " + studio.getRecorder().events.size + " Events!")

            val settings = Keyboard.settings

            settings.lastFileName = name
            settings.lastFileUri = title
            tempo = studio.getRecorder().loopTempo
        } catch (readingException: Exception) {
            throwable = readingException
        }

        if (throwable == null) {
            // Delay is milliseconds per beat: tempo 120 gives 60000 / 120 = 500. A tempo of 0
            // yields infinity, which toLong turns into Long.MAX_VALUE.
            delay = (60000.0 / tempo).toLong()

            try {
                studio.setPlayOffset(delay)
                studio.updateGroups()
                studio.setPendingName(name)
                studio.setPendingTitle(title)
                // Example: a length mapping to distance 40 with 5 sequences gives max(40 + 10, 15)
                // = 50 views.
                val countViews = Math.max(
                    (studio.ticksToDistance(studio.getRecorder().getLength().toLong()) + studio.getSequenceCount() * 2).toInt(),
                    studio.getSequenceCount() * 3
                )
                // View rebuilding is posted to the UI thread. The selection is cleared right after
                // posting, possibly before this block runs.
                studio.runOnUiThread{
                    studio.getTimeline().reset()
                    studio.rebuildLayers(countViews)
                    studio.createBeatBalken(countViews)
                }

                studio.getSelectedViews().clear()
            } catch (e: Exception) {
                throwable = e
            }
        }

        if(throwable != null) {
            // Only Exception instances are ever assigned to throwable here, so this cast holds.
            val exception = throwable as Exception

            studio.runOnUiThread {
                val keyb = Keyboard.settings

                keyb.lastFileName = ""
                keyb.lastFileUri = ""

                pop.dismiss(studio)
                AppUtils.logStackTrace(exception)
                val mess = keyb.createDefaultTextView(studio, "Could not load file: " + exception)
                SlideInPanel(
                    studio,
                    mess,
                    5,
                    6000,
                    SlideInPanel.bottomPosition
                )
            }
        }

        val rl: View = studio.findViewById<View>(R.id.StudioLayout)!!
        // This runnable is posted whether or not loading failed, and it reads groups[0].
        rl.postDelayed(Runnable {
            AppUtils.log("Part 2")
            studio.redrawEvents(false)
            val gs: Studio.GroupStats = studio.groups[0]
            studio.highlightGroup(gs)
            studio.setChanged(false)
            pop.dismiss(studio)
            val mainLayout = studio.findViewById<RelativeLayout>(R.id.StudioLayout)!!
            mainLayout.removeView(blocker)
        }, 10)
    }
}
