/*
 * Shows a caller's view in a grey, padded panel pinned to the top or bottom centre of the
 * activity's root container, sliding it in over 600 ms. The panel leaves when it is tapped. If a
 * positive timeout is given, it also leaves when a background Timer fires and hands the dismissal
 * back to the UI thread. Dismissal slides the panel out by its own height, then detaches the
 * overlay, sets dismissed and runs onDismiss. The dismissing flag stops a second exit once one has
 * begun, and a true cancelled flag stops dismiss altogether.
 */
package app.popup

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.LinearLayout
import android.widget.RelativeLayout
import java.util.Timer
import java.util.TimerTask

/**
 * Position takes topPosition or bottomPosition from the companion; any value other than
 * bottomPosition is handled as top. Padding is in dp and applied to all four sides.
 */
class SlideInPanel(activity: Activity, view: View, padding: Int, timeout: Long, position: Int) {

    val overlay: RelativeLayout
    val panel: LinearLayout
    /**
     * Set as soon as the exit starts, while dismissed is set only after the overlay has been
     * removed.
     */
    var dismissing = false
    /**
     * While true, dismiss returns at once, so neither a tap nor the timer closes the panel.
     */
    var cancelled = false
    var dismissed = false
    private var position: Int = 0
    /**
     * Runs once, after the exit animation ends and the overlay is detached.
     */
    var onDismiss: Runnable? = null
    // The timeout's timer, cancelled on dismiss so its thread ends.
    private var timer: Timer? = null


    init {
        this.position = position
        overlay = RelativeLayout(activity)
        var params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        overlay.setLayoutParams(params)

        val frame = activity.findViewById<ViewGroup>(android.R.id.content)
        val container = frame!!.getChildAt(0) as ViewGroup
        // The overlay itself has no click listener; only the panel reacts to taps.
        container.addView(overlay)
        panel = LinearLayout(activity)
        panel.setOrientation(LinearLayout.HORIZONTAL)
        panel.setGravity(Gravity.CENTER)
        panel.setClickable(true)
        panel.setBackgroundColor(Color.argb(200, 200, 200, 200))
        panel.setOnClickListener(View.OnClickListener { dismiss(activity) })

        params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        if (this.position == bottomPosition)
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        else
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        params.addRule(RelativeLayout.CENTER_HORIZONTAL)
        panel.setLayoutParams(params)

        overlay.addView(panel)

         panel.setPadding(SlideInPanelHelper.toPx(activity, padding.toFloat()), SlideInPanelHelper.toPx(activity, padding.toFloat()),
                 SlideInPanelHelper.toPx(activity, padding.toFloat()), SlideInPanelHelper.toPx(activity, padding.toFloat()))

        panel.addView(view)

        // Slide in from the bottom or top edge, depending on position
        val animation: TranslateAnimation
        if (this.position == bottomPosition)
            // Worked example: on a display 1920 px tall, the panel starts 960 px below its resting
            // place and slides up into it.
            animation = TranslateAnimation(0f, 0f, (activity.windowManager.defaultDisplay.height / 2).toFloat(), 0f)
        else
            animation = TranslateAnimation(0f, 0f, (-activity.windowManager.defaultDisplay.height / 2).toFloat(), 0f)
        animation.duration = 600
        panel.startAnimation(animation)
        if (timeout > 0)
            // The timer's task runs on a background thread, not the UI thread.
            timer = Timer().also { it.schedule(DismissTask(activity, this), timeout) }


    }

    class DismissTask(activity: Activity, panel: SlideInPanel) : TimerTask() {
        private val panel: SlideInPanel
        private val activity: Activity

        init {
            this.panel = panel
            this.activity = activity
        }

        override fun run() {
            // Views must be changed on the UI thread, so the task only posts the dismissal there.
            activity.runOnUiThread { panel.dismiss(activity) }

        }
    }

    fun dismiss(activity: Activity) {
        if (dismissing) return
        if (cancelled) return
        dismissing = true
        // Cancelling stops a pending timeout and ends the timer's thread; timer is null when no
        // timeout was set.
        timer?.cancel()
        val animation: TranslateAnimation
        if (position == bottomPosition)
            // Slides by exactly the panel's height toward its own edge; fill-after keeps it
            // off-screen until it is removed.
            animation = TranslateAnimation(0f, 0f, 0f, panel.height.toFloat())
        else
            animation = TranslateAnimation(0f, 0f, 0f, (-panel.height).toFloat())
        animation.fillAfter = true
        animation.isFillEnabled = true
        animation.duration = 600
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {

            }

            override fun onAnimationEnd(animation: Animation) {
                if (overlay != null) {
                    AppUtils.log("Popin: Removing all views!")
                    overlay.removeAllViews()

                    val frame = activity.findViewById<ViewGroup>(android.R.id.content)
                    val container = frame!!.getChildAt(0) as ViewGroup
                    container.removeView(overlay)
                    dismissed = true
                    onDismiss?.run()

                }


            }

            override fun onAnimationStart(animation: Animation) {

            }

        })
        panel.startAnimation(animation)


    }

    companion object SlideInPanelHelper {
        /**
         * Position codes accepted by the constructor.
         */
        val topPosition = 1
        val bottomPosition = 2

        /**
         * Same dp-to-pixel rounding as PopupMenu: scale by density, add 0.5, truncate.
         */
        fun toPx(context: Context, dp: Float): Int {
            val scale = context.getResources().getDisplayMetrics().density
            return (dp * scale + 0.5f).toInt()
        }
    }
}
