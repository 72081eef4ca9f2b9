/*
 * Supplies the listeners, callbacks and worker threads behind the chart panel and its rows. A flag
 * overlay takes two clicks per flag: the first shows the country name in a selection field, and
 * the second applies it either to the whole panel or to one ChartRow. After that the overlay is
 * emptied and its close callback is removed from panel.callbacks. The favorite threads post a
 * multipart form in the background and then switch to the UI thread to show the result.
 * AddPreviewsRunnable fills a row with placeholder items kept in parallel lists and appends a
 * button that loads ten more, while ScrollRestoreListener puts the scroll position back once the
 * new layout is done.
 */
package org.obvibex.keyboard

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import app.ads.MultipartUtility
import app.popup.CountryInfo as ChartTextView
import app.popup.CountryHelper
import app.popup.AppUtils
import app.popup.SlideInPanel
import java.io.IOException
import org.obvibex.keyboardfree.R

// Clicking a flag once shows its name; clicking it again selects that country.
class CountryFlagClickListener(
    private val c: CountryHelper.CountryEntry,
    private val countryselection: TextView,
    private val row: ChartPanel.ChartRow?,
    private val panel: ChartPanel,
    private val context: Context?,
    private val container: RelativeLayout,
    private val callback: Runnable
) : View.OnClickListener {
    /**
     * The selection TextView doubles as click state. If it does not yet show this flag's name, the
     * click only previews it. If it already does, the same flag was clicked twice in a row and the
     * country is applied.
     */
    override fun onClick(view: View) {
        val name = c.fullName
        if (countryselection.text != name) {
            countryselection.text = name
        } else {
            // A null row means the flags were opened for the panel as a whole rather than for a
            // single chart row.
            if (row == null) {
                // Returning here skips the cleanup at the end, so the overlay stays open and its
                // callback stays registered.
                if (panel.countryCode == null) {
                    Keyboard.logEvent("e", "Clicking a flag when there is no Country Layout.")
                    return
                }
                panel.countryCode = c.code
                // The code "xx" is the only one that shows countryHint; every other code hides it.
                if (panel.countryCode == "xx") {
                    panel.countryHint!!.visibility = View.VISIBLE
                } else {
                    panel.countryHint!!.visibility = View.GONE
                }
                // refresh is called after countryCode is assigned, so it sees the new value.
                panel.refresh(0, 0, null)
                // On this path both the panel's flagsCallback and, further down, this listener's
                // own callback are removed from panel.callbacks.
                if (panel.callbacks != null && panel.flagsCallback != null) {
                    panel.callbacks?.remove(panel.flagsCallback)
                }
            } else {
                row.countrySelector!!.text = c.fullName + " \u25be"
                // The code is stored in row.country and in every entry of Keyboard.rowdescriptions
                // with the same rowId, so several entries sharing an id are all updated.
                row.country = c.code
                for (rowdescription in Keyboard.rowdescriptions) {
                    if (rowdescription.rowId == row.rowId) {
                        rowdescription.country = row.country
                    }
                }
                // A row needs at least 7 entries; load the missing ones first.
                if (row.loadedCount < 7) {
                    // Example: with 3 entries loaded, missing is 4 and loadedCount becomes 7.
                    val missing = 7 - row.loadedCount
                    // The context must be an Activity, or the cast throws. The first child of the
                    // content view is passed to loadMore as the parent window.
                    val content = (context as Activity).findViewById<View>(android.R.id.content) as ViewGroup
                    val parentwindow = content.getChildAt(0) as ViewGroup
                    // loadedCount is raised before loadMore is called. This matches
                    // AddPreviewsRunnable, which starts adding at loadedCount minus the added
                    // count.
                    row.loadedCount = row.loadedCount + missing
                    row.loadMore(missing, panel, parentwindow)
                } else {
                    // When seven or more entries are already present, only the previews are
                    // reloaded from index 0.
                    row.loadPreviews(context, 0, panel)
                }
            }
            // This cleanup runs on both the panel path and the row path.
            container.removeAllViews()
            container.visibility = View.GONE
            if (panel.callbacks != null) {
                panel.callbacks?.remove(callback)
            }
        }
    }
}

/**
 * Commits whatever country name the selection field currently shows, looked up by name through
 * CountryHelper.findEntry. The panel path stores the code and calls refresh, while the row path
 * only stores the code in row.country. Both paths then hide and empty the overlay.
 */
class CountrySelectionClickListener(
    private val row: ChartPanel.ChartRow?,
    private val panel: ChartPanel,
    private val countryselection: TextView,
    private val container: RelativeLayout
) : View.OnClickListener {
    override fun onClick(view: View) {
        if (row == null) {
            panel.countryCode = CountryHelper.findEntry(countryselection.text.toString()).code
            panel.refresh(0, 0, null)
        } else {
            row.country = CountryHelper.findEntry(countryselection.text.toString()).code
        }
        container.visibility = View.GONE
        container.removeAllViews()
    }
}

// Closes the flag overlay and unregisters itself.
class CloseFlagsCallback(
    private val container: RelativeLayout,
    private val panel: ChartPanel
) : Runnable {
    override fun run() {
        container.removeAllViews()
        container.visibility = View.GONE
        if (panel.callbacks != null) {
            panel.callbacks?.remove(this)
        }
    }
}

/**
 * Adds the chart described by the view's tags to the user's favorites, running on its own thread
 * because it does network I/O. Every piece of chart data comes from view tags keyed by string
 * resource ids, and all UI feedback is posted back with runOnUiThread.
 */
class AddFavoriteThread(
    private val view: View,
    private val context: Context
) : Thread() {
    override fun run() {
        try {
            AppUtils.log("Adding favorite now.")
            val multipart = MultipartUtility("https://musicapp.example/keyboard/favoriteadd153326123.php", "UTF-8")
            multipart.addHeaderField("User-Agent", "Music Keyboard")
            multipart.addFormField("ver", "306")
            // cid is the cache timestamp, which also serves as the id inside the npw hash, while
            // pw hashes the username together with the password.
            multipart.addFormField("cid", "" + Keyboard.cacheTimestamp)
            // The ChartID tag must hold an Int; a missing or differently typed tag makes the cast
            // throw an exception that the IOException handler does not catch.
            multipart.addFormField("chid", "" + (view.getTag(R.string.ChartID) as Int))
            multipart.addFormField("pw", LoginDialog.hashPassword(Keyboard.username, Keyboard.password))
            multipart.addFormField("npw", "" + LoginDialog.hashPasswordWithId(Keyboard.cacheTimestamp, Keyboard.password))
            multipart.addFormField("country", CountryHelper.detectCountry(context))
            multipart.addFormField("ns", "" + Keyboard.keyPresses)
            val response = multipart.finish()
            AppUtils.log("Response was: $response")
            // The reply is judged by its size alone. Two elements carry a message in the second,
            // zero elements means failure, and any other size, including one, counts as success.
            if (response.size == 2) {
                // The server sent an error message.
                (context as Activity).runOnUiThread {
                    SlideInPanel(context as Activity, Keyboard.makeTextView(context, response[1]), 10, 6000L, SlideInPanel.bottomPosition)
                }
            } else if (response.size == 0) {
                (context as Activity).runOnUiThread {
                    SlideInPanel(
                        context as Activity,
                        Keyboard.makeTextView(context, "There was an error adding the favorite. Please try again."),
                        10,
                        6000L,
                        SlideInPanel.bottomPosition
                    )
                }
            } else {
                // The favorite is recorded from the view's tags here on the worker thread, before
                // the UI update is posted.
                ChartPanel.ChartIdSet.addFavorite(
                    view.getTag(R.string.ChartID) as Int,
                    view.getTag(R.string.TagAuthor) as String,
                    view.getTag(R.string.TagTitle) as String,
                    view.getTag(R.string.TagLanguage) as String,
                    view.getTag(R.string.TagChatID) as Int,
                    view.getTag(R.string.TagCover) as Int,
                    view.getTag(R.string.TagHDFile) as String
                )
                (context as Activity).runOnUiThread {
                    val toast = Toast.makeText(context, Keyboard.getResourceString(R.string.FavoriteAdded), Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 10)
                    toast.show()
                    // Full opacity marks the chart as a favorite; RemoveFavoriteThread sets 0.3
                    // when one is removed.
                    view.alpha = 1.0f
                    Keyboard.updateStatus("")
                }
            }
        } catch (e: IOException) {
            // A request that cannot be sent gets the same message as an empty response.
            AppUtils.log("IO Exception adding Favorite: $e")
            (context as Activity).runOnUiThread {
                SlideInPanel(context as Activity, Keyboard.makeTextView(context, "There was an error adding the favorite. Please try again."), 10, 6000L, SlideInPanel.bottomPosition)
            }
        }
    }
}

/**
 * Follows AddFavoriteThread with the removal endpoint, the same form fields and the same handling
 * of the reply by size. On success it drops the chart from ChartIdSet inside the UI-thread block.
 */
class RemoveFavoriteThread(
    private val view: View,
    private val context: Context
) : Thread() {
    override fun run() {
        try {
            val multipart = MultipartUtility("https://musicapp.example/keyboard/favoriteremove153326123.php", "UTF-8")
            multipart.addHeaderField("User-Agent", "Music Keyboard")
            multipart.addFormField("ver", "306")
            multipart.addFormField("cid", "" + Keyboard.cacheTimestamp)
            multipart.addFormField("chid", "" + (view.getTag(R.string.ChartID) as Int))
            multipart.addFormField("pw", LoginDialog.hashPassword(Keyboard.username, Keyboard.password))
            multipart.addFormField("npw", LoginDialog.hashPasswordWithId(Keyboard.cacheTimestamp, Keyboard.password))
            multipart.addFormField("country", CountryHelper.detectCountry(context))
            multipart.addFormField("ns", "" + Keyboard.keyPresses)
            val response = multipart.finish()
            AppUtils.log("Response was: $response")
            // The same size rule applies as for adding: two elements show response[1], zero shows
            // the generic error, and anything else counts as success.
            if (response.size == 2) {
                // The server sent an error message.
                (context as Activity).runOnUiThread {
                    SlideInPanel(context as Activity, Keyboard.makeTextView(context, response[1]), 10, 6000L, SlideInPanel.bottomPosition)
                }
            } else if (response.size == 0) {
                (context as Activity).runOnUiThread {
                    SlideInPanel(
                        context as Activity,
                        Keyboard.makeTextView(context, "There was an error removing the favorite. Please try again."),
                        10,
                        6000L,
                        SlideInPanel.bottomPosition
                    )
                }
            } else {
                (context as Activity).runOnUiThread {
                    // Unlike the add path, the set update here runs on the UI thread, together
                    // with the toast and the alpha change.
                    ChartPanel.ChartIdSet.remove(view.getTag(R.string.ChartID) as Int)
                    val toast = Toast.makeText(context, Keyboard.getResourceString(R.string.FavoriteRemoved), Toast.LENGTH_SHORT)
                    toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 10)
                    toast.show()
                    // An alpha of 0.3 dims the view to show it is no longer a favorite, the
                    // counterpart of 1.0 after adding.
                    view.alpha = 0.3f
                    Keyboard.updateStatus("")
                }
            }
        } catch (e1: IOException) {
            // A request that fails with an I/O error shows the same text as an empty reply.
            AppUtils.log("Exception removing favorite: $e1")
            (context as Activity).runOnUiThread {
                SlideInPanel(context as Activity, Keyboard.makeTextView(context, "There was an error removing the favorite. Please try again."), 10, 6000L, SlideInPanel.bottomPosition)
            }
        }
    }
}

// Enables the button only while the text field is not empty.
class NonEmptyTextWatcher(
    private val button: Button,
    private val text: EditText
) : TextWatcher {
    override fun afterTextChanged(s: Editable) {
        // Only the length is checked, so text made of spaces alone still enables the button.
        button.isEnabled = text.text.length > 0
    }

    /**
     * Left empty because only the state after a change matters.
     */
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }
}

// Restores the scroll position once the row has been laid out again.
class ScrollRestoreListener(
    private val row: ChartPanel.ChartRow,
    private val scrollPosition: Int
) : View.OnLayoutChangeListener {
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
    ) {
        // The listener removes itself first, so the scroll is restored once rather than on every
        // later layout.
        row.scrollView!!.removeOnLayoutChangeListener(this)
        // Example: with scrollPosition 500, left-to-right scrolls to 530. Right-to-left with
        // content width 2000 scrolls to 2000 - 500 - 30 = 1470, the same offset measured from the
        // other end.
        if (CountryHelper.ltr) {
            row.scrollView!!.scrollTo(scrollPosition + 30, 0)
        } else {
            row.scrollView!!.scrollTo(row.scrollView!!.getChildAt(0).width - scrollPosition - 30, 0)
        }
    }
}

// Adds placeholder entries to a row, followed by the "more" button.
class AddPreviewsRunnable(
    private val added: Int,
    private val row: ChartPanel.ChartRow,
    private val loadedRow: ChartPanel.ChartRow,
    private val panel: ChartPanel?,
    private val parentwindow: ViewGroup,
    private val scrollPosition: Int
) : Runnable {
    /**
     * When items are appended, the first new index is loadedCount minus added; otherwise it is 0
     * for a full build. Items are created up to loadedRow.loadedCount. Example: loadedCount 17,
     * added 10 and loadedRow.loadedCount 17 give indexes 7 to 16 and ranks "8." to "17.".
     */
    override fun run() {
        var index: Int = if (added > 0) {
            row.loadedCount - added
        } else {
            0
        }
        val total = loadedRow.loadedCount
        while (index < total) {
            // Each item appends one default value (an empty string, false, -1 or 0) to every
            // per-item list of the row. This keeps all lists the same length and sharing indexes
            // with covers, titles, names and authors.
            row.hdFiles.add("")
            row.hasCover.add(false)
            row.countries.add("")
            row.songIds.add(-1)
            row.authorIds.add(0)
            row.hdFlags.add(0)
            val itemLayout = LinearLayout(panel!!.context)
            itemLayout.orientation = LinearLayout.VERTICAL
            val coverLayout = RelativeLayout(panel.context)
            val cover = ImageView(panel.context)
            cover.setImageResource(R.drawable.loadingrect)
            cover.setBackgroundColor(Color.TRANSPARENT)
            cover.setPadding(Keyboard.dpToPx(2.5f), 0, Keyboard.dpToPx(2.5f), 0)
            row.covers.add(cover)
            coverLayout.addView(cover, RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            val rank = TextView(panel.context)
            // index is incremented before the label is set, so ranks are 1-based and index 0 shows
            // "1.".
            index++
            rank.text = "$index."
            rank.setBackgroundColor(Color.argb(100, 255, 255, 255))
            rank.setPadding(Keyboard.dpToPx(3.0f), Keyboard.dpToPx(1.0f), Keyboard.dpToPx(3.0f), Keyboard.dpToPx(1.0f))
            rank.setTextColor(Color.argb(200, 0, 0, 0))
            rank.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.computeSmallTextSize(5.0).toFloat())
            // Ranks are only shown for chart types.
            if (row.type != ChartPanel.chartTypeCountry && row.type != ChartPanel.chartTypeWeb && row.type != ChartPanel.chartTypeChannel && row.type != ChartPanel.chartTypePlanet && row.type != ChartPanel.chartTypeGlobal) {
                // A rank hidden this way is still added to the layout.
                rank.visibility = View.GONE
            }
            coverLayout.addView(rank)
            // The HD icon is added without an image at the top right of the cover, sized
            // computeSmallTextSize(7.0) on both sides.
            val hdIcon = ImageView(panel.context)
            val iconWidth = Keyboard.computeSmallTextSize(7.0)
            val iconHeight = Keyboard.computeSmallTextSize(7.0)
            val params = RelativeLayout.LayoutParams(iconWidth, iconHeight)
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            params.setMargins(Keyboard.dpToPx(2.5f), Keyboard.dpToPx(0.0f), Keyboard.dpToPx(2.5f), 0)
            hdIcon.imageAlpha = 200
            coverLayout.addView(hdIcon, params)
            // The cover box is square, with both sides set to computeSmallTextSize(itemSize).
            itemLayout.addView(coverLayout, Keyboard.computeSmallTextSize(row.itemSize.toDouble()), Keyboard.computeSmallTextSize(row.itemSize.toDouble()))
            val title = ChartTextView(panel.context)
            title.setTypeface(null, Typeface.BOLD)
            title.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.computeSmallTextSize(4.0).toFloat())
            title.setTextColor(Color.rgb(50, 50, 50))
            // Padding goes on the side where reading starts: left for left-to-right, right
            // otherwise.
            if (CountryHelper.ltr) {
                title.setPadding(Keyboard.dpToPx(5.0f), 0, 0, 0)
            } else {
                title.setPadding(0, 0, Keyboard.dpToPx(5.0f), 0)
            }
            val titleHeight = Keyboard.computeSmallTextSize(5.0)
            itemLayout.addView(title, LinearLayout.LayoutParams(MATCH_PARENT, titleHeight))
            title.setSingleLine(true)
            title.maxLines = 1
            title.ellipsize = TextUtils.TruncateAt.END
            title.gravity = Gravity.CENTER_VERTICAL
            row.titles.add(title)
            // The title, name and author lines each take a height of computeSmallTextSize(5.0)
            // below the cover, and each is stored in its row list at the same index as the cover.
            val name = ChartTextView(panel.context)
            name.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.computeSmallTextSize(4.0).toFloat())
            if (CountryHelper.ltr) {
                name.setPadding(Keyboard.dpToPx(5.0f), 0, 0, 0)
            } else {
                name.setPadding(0, 0, Keyboard.dpToPx(5.0f), 0)
            }
            name.setPadding(0, 0, 0, 0)
            name.gravity = Gravity.CENTER_VERTICAL
            name.setTextColor(Color.rgb(140, 50, 50))
            val nameHeight = Keyboard.computeSmallTextSize(5.0)
            itemLayout.addView(name, LinearLayout.LayoutParams(MATCH_PARENT, nameHeight))
            name.setSingleLine(true)
            name.gravity = Gravity.TOP
            name.includeFontPadding = false
            name.setLineSpacing(0.0f, 0.0f)
            name.isFocusable = true
            name.isFocusableInTouchMode = true
            row.names.add(name)
            val author = ChartTextView(panel.context)
            author.setTextSize(TypedValue.COMPLEX_UNIT_PX, Keyboard.computeSmallTextSize(4.0).toFloat())
            author.setTextColor(Color.rgb(135, 135, 135))
            if (CountryHelper.ltr) {
                author.setPadding(Keyboard.dpToPx(5.0f), 0, 0, 0)
            } else {
                author.setPadding(0, 0, Keyboard.dpToPx(5.0f), 0)
            }
            val authorHeight = Keyboard.computeSmallTextSize(5.0)
            itemLayout.addView(author, LinearLayout.LayoutParams(MATCH_PARENT, authorHeight))
            author.setSingleLine(true)
            author.gravity = Gravity.CENTER_VERTICAL
            author.includeFontPadding = false
            author.setLineSpacing(0.0f, 0.0f)
            // The author line is still created and stored when hidden, so list indexes stay
            // aligned.
            if (!row.authorVisible) {
                author.visibility = View.GONE
            }
            row.authors.add(author)
            row.container!!.addView(itemLayout)
        }
        // The more button is added once, after the loop, so it follows all items in the container.
        row.moreView = Keyboard.makeTextView(panel!!.context, Keyboard.getResourceString(R.string.ChatMoreReal) + "...")
        row.moreView!!.gravity = Gravity.CENTER
        row.moreView!!.setTextColor(Color.rgb(200, 200, 200))
        row.moreView!!.setBackgroundColor(Color.rgb(90, 90, 90))
        // Each click raises loadedCount by 10 before calling loadMore, the same order the flag
        // listener uses.
        row.moreView!!.setOnClickListener {
            row.loadedCount = row.loadedCount + 10
            row.loadMore(10, panel, parentwindow)
        }
        // The width is itemSize minus two units of computeSmallTextSize. The height is a full item
        // less 2dp, and the 2dp top margin brings its bottom in line with the covers.
        val moreWidth = Keyboard.computeSmallTextSize((row.itemSize - 2).toDouble())
        val moreHeight = Keyboard.computeSmallTextSize(row.itemSize.toDouble()) - Keyboard.dpToPx(2.0f)
        val moreParams = LinearLayout.LayoutParams(moreWidth, moreHeight)
        moreParams.setMargins(Keyboard.computeSmallTextSize(0.0), Keyboard.dpToPx(2.0f), Keyboard.dpToPx(0.0f), Keyboard.dpToPx(0.0f))
        row.container!!.addView(row.moreView, moreParams)
        // Previews are loaded from index 0 only after all item views exist in the row lists.
        row.loadPreviews(panel.context, 0, panel)
        // Scroll restoring is set up only when items were appended to a row that already had some.
        if (added > 0) {
            row.scrollView!!.addOnLayoutChangeListener(ScrollRestoreListener(row, scrollPosition))
        }
        // Each scroll change of the row's scroll view is forwarded to row.onScrollChanged together
        // with the panel.
        row.scrollView!!.viewTreeObserver.addOnScrollChangedListener { row.onScrollChanged(panel) }
    }
}
