/*
 * Builds the expanded single-song view inside a ChartPanel's header layout and starts playback
 * when the current slot is not already playing that song. buildSongView clears the header and may
 * add a category banner. It then assembles a row of cover square, title/detail/rating column and
 * favorite column, followed by the comment section and the moved play-next preview, all inside a
 * ScrollView. requestFolderPermission shows the upload form only after canUpload passes and the
 * folder permission request succeeds.
 */
package org.obvibex.keyboard

import android.annotation.SuppressLint
import android.graphics.Color
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import app.popup.AppUtils
import org.obvibex.keyboardfree.R

object SongModeViews {

    fun buildSongView(p: ChartPanel, animate: Boolean, allowSwipe: Boolean) {
        // With no current song the header is left untouched, keeping whatever it showed before.
        val song = p.currentSong ?: return
        val views = ChartPanel.ChartRowViews.DEFAULT

        p.headerLayout!!.removeAllViews()
        p.uploadStep = ChartPanel.defaultUploadStep

        AppUtils.log("Songmode: Category was ${p.category}")

        val g = Keyboard

        val scroll = ScrollView(g.activity)

        val wrapper = LinearLayout(g.activity).apply { orientation = LinearLayout.VERTICAL }

        // Only the valentine and classics categories set this, and it decides both the header
        // padding and whether the body overlaps the banner.
        var hasBanner = false
        val banner  = ImageView(g.activity).apply {
            adjustViewBounds = true
            scaleType        = ImageView.ScaleType.FIT_CENTER
        }

        when (p.category) {

            ChartPanel.categoryValentine -> {
                banner.setImageResource(R.drawable.bannerheart)
                hasBanner = true
            }

            ChartPanel.categoryClassics -> {
                banner.setImageResource(R.drawable.bannerclassics)
                // Only classics tints the header, at alpha 200 of 255; other categories leave the
                // background as it was.
                p.headerLayout!!.setBackgroundColor(Color.argb(200, 255, 225, 200))
                hasBanner = true
            }

            else -> {}
        }

        if (hasBanner) {
            // With a banner the header gets no top padding, so the banner sits at the top;
            // otherwise it gets 2dp top and bottom.
            p.headerLayout!!.setPadding(0, 0, 0, g.dpToPx(2))
            wrapper.addView(banner,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT)
            )
        } else {
            p.headerLayout!!.setPadding(0, g.dpToPx(2), 0, g.dpToPx(2))
        }

        val body = LinearLayout(g.activity).apply {
            if (hasBanner) {
                // pull the body up so it overlaps the bottom of the banner
                translationY = -(g.dpDoubleToPx(5.5)).toFloat()

                // translationY moves the body without changing its layout space, so this negative
                // bottom padding trims the 5.5dp gap the shift would leave below it.
                wrapper.setPadding(0, 0, 0, (-g.dpDoubleToPx(5.5)))
            }

            orientation = LinearLayout.VERTICAL
            setPadding(g.dpToPx(2), 0, g.dpToPx(2), 0)
        }

        val row = LinearLayout(g.activity).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        }

        val squareHolder = android.widget.RelativeLayout(g.activity)
        val coverImg = p.createSongImage(song, squareHolder, 52.0)
        val (playImg, playCallback) =
            p.attachPlayNextImage(squareHolder, 52.0)

        p.setPlayLongClick(playImg, coverImg)
        p.addHdButton(squareHolder)

        // Both sides use the same computed size, so the holder for cover, play and HD views stays
        // square.
        row.addView(
            squareHolder,
            LinearLayout.LayoutParams(
                g.computeSmallTextSize(52.0),
                g.computeSmallTextSize(52.0)
            )
        )

        val textCol = p.createTitleColumn(song, views)
        p.addSongDetails(song, textCol, views)
        p.addRatingRow(song, textCol, views)

        // Zero width with weight 20 lets the text column take its width from the leftover row
        // space.
        row.addView(
            textCol,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 20f)
        )

        p.addFavoriteColumn(song, row)
        body.addView(row)

        p.addCommentSection(song, body, animate, allowSwipe)

            AppUtils.log("SEARCH: REPARENTING")
            // The preview layout is removed from its current parent before being added here,
            // because a view can have only one parent and addView fails otherwise; the cast
            // assumes that parent is a LinearLayout.
            if(p.playNextSection != null) {
                if (p.playNextSection!!.previewLayout != null) {
                    //remove from its parent if needed
                    if (p.playNextSection!!.previewLayout!!.parent != null) {
                        (p.playNextSection!!.previewLayout!!.parent as LinearLayout).removeView(p.playNextSection!!.previewLayout)
                    }

                    body.addView(p.playNextSection!!.previewLayout)
                }
            }

        wrapper.addView(body)
        scroll.addView(wrapper)

        p.headerLayout!!.addView(scroll)

        val slot = ChartPanel.chartSlots[ChartPanel.currentSlot]!!

        // Playback is skipped only if the slot's last chart id matches this song and its playing
        // flag is set; the same id while not playing starts it again.
        val needsPlayback = !(slot.playedChartId == p.currentSong!!.id &&
                ChartPanel.chartSlots[ChartPanel.currentSlot]!!.playing.get())

        if (needsPlayback) {
            // The play-next callback from attachPlayNextImage is handed over as the early action.
            p.onSongClicked(
                ctx                  = g.activity,
                resId                = -1,
                song                 = p.currentSong!!,
                chartId              = p.currentSong!!.id,
                rowViews             = null,
                video                = null,
                nextRow              = null,
                earlyPlayNextAction  = playCallback,
                kbWidget             = p.keyboardWidget,
                forceScroll          = false
            )
        }

        // The row's views are refreshed asynchronously only when swiping is allowed.
        if (allowSwipe) p.updateChartViewsAsync(
            p.currentSong!!.id,
            views.flagImage,
            coverImg,
            views.artistText,
            views.titleText,
            views.countryText,
            views.ageText,
            views.percentText,
            views.countText,
            views.timeText
        )
    }

    @SuppressLint("SuspiciousIndentation")
    fun requestFolderPermission(p: ChartPanel) {
        // Returns silently when uploads aren't allowed; otherwise the form opens only from the
        // permission callback.
        if (!p.canUpload()) return
        val g = Keyboard
        g.requestPermissionThen({
            p.showUploadForm()
        }, "To upload a song, we need permission to access a folder on your phone. Give this permission?", p.callbacks, g.activity)
    }
}
