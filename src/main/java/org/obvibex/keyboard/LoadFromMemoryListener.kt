/*
 * Reopens a recording once the view first has a nonzero size, removing itself so it runs only
 * once. If settings remember a last file, it posts that to the studio. The name counts below
 * sdkThreshold and the URI at or above it. Otherwise it scans the recording files and opens the
 * first one, or clears the pending name and title when there are none. Any exception also clears
 * them and logs the stack trace.
 */
package org.obvibex.keyboard

import android.view.View
import android.view.ViewTreeObserver
import app.popup.AppUtils

class LoadFromMemoryListener(private val view: View, private val studio: Studio) :
    ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (view.measuredWidth <= 0 || view.measuredHeight <= 0) {
            return
        }
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)

        AppUtils.log("Studio: Trying to load")
        try {
            val settings  = Keyboard.settings
            val name = settings.lastFileName
            val title = settings.lastFileUri

            AppUtils.log("Studio: Loading from memory: *" + settings.lastFileUri + "*" + settings.lastFileName)

            // Example: below the threshold, a stored name "song" is enough even if the stored URI
            // is empty.
            if ((name != "" && settings.sdkLevel < settings.sdkThreshold) ||
                (title != "" && settings.sdkLevel >= settings.sdkThreshold)
            ) {
                AppUtils.log("Studio: Loading from memory for real: *" + settings.lastFileUri + "*" + settings.lastFileName)
                studio.postTextMessage(name, title)
            } else {
                // The pair's first list holds URIs and the second holds names. Index 0 of each is
                // used together.
                val lists = settings.collectRecordingFiles(view.getContext())
                studio.fileuris = lists.first
                studio.filenames = lists.second
                if (studio.filenames.size == 0) {
                    studio.setPendingName("")
                    studio.setPendingTitle("")
                } else {
                    // The first found file is also saved as the last file, so the next load takes
                    // the remembered branch.
                    settings.lastFileName = studio.filenames[0]
                    settings.lastFileUri = studio.fileuris[0]
                    AppUtils.log("Studio: Found uri " + settings.lastFileUri)
                    studio.postTextMessage(studio.filenames[0], studio.fileuris[0])
                }
            }
        } catch (e: Exception) {
            studio.setPendingName("")
            studio.setPendingTitle("")
            AppUtils.log("Studio: Loading error: " + AppUtils.getStackTraceString(e))
        }
    }

}
