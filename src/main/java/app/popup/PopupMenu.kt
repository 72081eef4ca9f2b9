/*
 * Builds a dimmed, full-screen overlay inside the activity's root content view and places a
 * scrolling dropdown just below an anchor view. Callers fill the dropdown with rows, each an
 * optional icon plus their own view. The constructor attaches the overlay at once, so the menu is
 * visible as soon as it is built. Items are appended in call order, and every row after the first
 * gets a thin divider above it. After each row is laid out, a posted check pulls the menu back
 * inside the screen. Tapping the background, a clickable row or its divider, or running the
 * callback registered in the optional dismiss list, all lead to dismiss, which fades everything
 * out and detaches the overlay.
 */
package app.popup

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import org.obvibex.keyboard.Keyboard
import org.obvibex.keyboardfree.R

class PopupMenu(activity: Activity, anchor: View?, dismissList: java.util.ArrayList<Runnable>?) {

    val overlay: RelativeLayout
    val menu: ScrollView
    private val itemContainer: LinearLayout
    /**
     * True when the root container is rotated by exactly 90 degrees; the screen axes are then
     * swapped when placing and clamping the menu.
     */
    private var rotated = false
    private var dismissed = false
    /**
     * Counts the rows added so far; a divider is added only from the second row on.
     */
    private var itemCount = 0
    /**
     * Set only when a dismiss list was given; it removes this menu's callback from that list once
     * the menu is dismissed.
     */
    private var onDismiss: Runnable? = null

    init {

        // Registering a callback lets the owner close open menus by running the list; the same
        // runnable instance is kept so it can later be removed from the list by identity.
        if (dismissList != null) {
            val runnable = Runnable { dismiss(activity) }
            dismissList.add(runnable)
            onDismiss = Runnable { dismissList.remove(runnable) }
        }

        // Raw display pixels, read once; in a rotated layout width and height are used swapped in
        // the position math below.
        val metrics = DisplayMetrics()
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics)
        val pheight = metrics.heightPixels
        val pwidth = metrics.widthPixels

        overlay = RelativeLayout(activity)
        var params: RelativeLayout.LayoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        overlay.setLayoutParams(params)
        overlay.setClickable(true)
        // The overlay takes taps outside the menu, so a tap anywhere on the dim background closes
        // the menu instead of reaching the views beneath.
        overlay.setOnClickListener(View.OnClickListener {
            AppUtils.log("Menu: Background clicked.")
            dismiss(activity)
        })


        overlay.setBackgroundColor(Color.argb(150, 50, 50, 50))

        // Fades the overlay in over 150 ms; fill-after keeps it at full opacity once the animation
        // ends.
        val animation = AlphaAnimation(0.0f, 1.0f)
        animation.setFillAfter(true)
        animation.setFillEnabled(true)
        animation.setDuration(150)

        overlay.startAnimation(animation)

        // Expects the content frame's first child to be a ViewGroup; the overlay is added as its
        // last child so it draws over the existing layout.
        val frame = activity.findViewById<ViewGroup>(android.R.id.content)
        val container = frame!!.getChildAt(0) as ViewGroup
        container.addView(overlay)

        val rot = container.getRotation()
        if (rot == 90.0f) {
            rotated = true
            AppUtils.log("Rotation is " + rot)
        } else {
            rotated = false
        }

        menu = ScrollView(activity)

        params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        menu.setLayoutParams(params)


        menu.setBackgroundResource(R.drawable.dropdown)

        val loc = IntArray(2)
        var x = 0
        var y = 0
        var height = 0
        var width = 0
        if (anchor != null) {
            anchor.getLocationOnScreen(loc)
            // In a rotated layout the screen axes are swapped
            if (!rotated) {
                x = loc[0]
                y = loc[1]
            } else {
                // Worked example: with pwidth 1080 and the anchor at screen position (300, 500),
                // the rotated position is x 500 and y 1080 - 300 = 780.
                x = loc[1]
                y = pwidth - loc[0]
            }

            height = anchor.getHeight()
            width = anchor.getWidth()

        }
        AppUtils.log("Menu: Coordinates are " + x + "," + y)
        // When mirrored (right-to-left), the menu is pushed left by the larger screen dimension, so its right edge
        // lines up with the anchor's right edge. The anchor's width and x are then added back.
        if (CountryHelper.rtl)
            // Worked example: on a 1080 x 1920 display, with the anchor at x 800 and 200 wide, the
            // offset is -1920 + 200 + 800 = -920.
            menu.setTranslationX((-(if (pwidth >= pheight) pwidth else pheight) + width + x).toFloat())
        else
            menu.setTranslationX(x.toFloat())

        // The menu's top edge starts at the anchor's bottom edge.
        menu.setTranslationY((y + height).toFloat())

        // Rows are stacked in this vertical layout because a ScrollView holds only one direct
        // child.
        itemContainer = LinearLayout(activity)
        itemContainer.setOrientation(LinearLayout.VERTICAL)
        itemContainer.setGravity(Gravity.CENTER)

        menu.addView(itemContainer)


        overlay.addView(menu)

    }

    fun addIconItem(iconSrcId: Int, iw: Int, ih: Int, item: View, onClick: Runnable?): LinearLayout {
        val context = item.context
        // Incremented before the divider check, so the first call sees 1 and gets no divider.
        itemCount++

        var delim: LinearLayout? = null

        if (itemCount > 1) {
            delim = LinearLayout(context)

            delim.setBackgroundColor(Color.argb(50, 50, 50, 50))

            delim.setPadding(PopupMenuHelper.toPx(context, 1f), PopupMenuHelper.toPx(context, 1f), PopupMenuHelper.toPx(context, 1f), PopupMenuHelper.toPx(context, 1f))
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(PopupMenuHelper.toPx(item.context, 4f), PopupMenuHelper.toPx(context, 0f), PopupMenuHelper.toPx(context, 4f), PopupMenuHelper.toPx(context, 0f))
            itemContainer.addView(delim, params)
        }

        val lparams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)

        lparams.gravity = Gravity.CENTER_VERTICAL

        val lin = LinearLayout(context)

        val icon = ImageView(item.context)
        // An id of zero or less adds no icon, which is how addItem produces rows without one.
        if (iconSrcId > 0) {

            icon.setImageResource(iconSrcId)

            val p = Keyboard.settings
            // The returned size is used for both width and height, so the icon slot is square.
            val sz = p.computeItemSize(iw.toDouble(), ih.toDouble())
            var iparams = LinearLayout.LayoutParams(sz, sz)
            iparams.gravity = Gravity.CENTER_VERTICAL
            if (CountryHelper.ltr)
                iparams.setMargins(PopupMenuHelper.toPx(context, 8f), 0, PopupMenuHelper.toPx(context, 8f), 0)
            else
                iparams.setMargins(PopupMenuHelper.toPx(context, 8f), 0, PopupMenuHelper.toPx(context, 8f), 0)
            lin.addView(icon, iparams)


        }

        // Left-to-right layouts give the item less padding on the left, otherwise less on the right.
        if (CountryHelper.ltr)
            item.setPadding(PopupMenuHelper.toPx(context, 4f), PopupMenuHelper.toPx(context, 8f), PopupMenuHelper.toPx(context, 8f), PopupMenuHelper.toPx(context, 8f))
        else
            item.setPadding(PopupMenuHelper.toPx(context, 8f), PopupMenuHelper.toPx(context, 8f), PopupMenuHelper.toPx(context, 4f), PopupMenuHelper.toPx(context, 8f))

        lin.addView(item)
        itemContainer.addView(lin, lparams)

        // Once laid out, keep the menu inside the screen bounds
        lin.post {
            val w = lin.width
            val h = lin.height
            val metrics = DisplayMetrics()
            (context as Activity).getWindowManager().getDefaultDisplay().getMetrics(metrics)
            var pw = metrics.widthPixels
            var ph = metrics.heightPixels

            // Swapping the display sizes here matches the swapped axes used when the menu was
            // placed in a rotated layout.
            if (rotated) {
                val tmp = ph
                ph = pw
                pw = tmp
            }

            // In RTL the translation is negative. With pw 1080, a translation of -900 and w 300,
            // -1200 < -1080, so the translation becomes -780.
            if (CountryHelper.rtl) {
                if (menu.getTranslationX() - w < -pw)
                    menu.setTranslationX((-pw + w).toFloat())
            } else {
                // Worked example: pw 1080, translation 900 and w 300 give 1200 > 1080, so the menu
                // moves to 780.
                if (menu.getTranslationX() + w > pw)
                    menu.setTranslationX((pw - w).toFloat())
            }

            // Uses the whole menu's height, not the row's. Height 400 at translation 1700 with ph
            // 1920 gives 2100 > 1920, so the menu moves to 1520. Math.max pins a menu taller than
            // the screen at 0.
            if (menu.getTranslationY() + menu.getHeight() > ph)
                menu.setTranslationY(Math.max(0, ph - menu.getHeight()).toFloat())

            AppUtils.log("Menu: W and H are" + w + "," + h)

        }


        // Without a handler the row gets no click listener of its own and is never made clickable
        // here.
        if (onClick != null) {
            lin.setClickable(true)
            // The handler runs before dismiss, so it executes while the menu is still attached and
            // before the fade-out starts.
            lin.setOnClickListener(View.OnClickListener {
                AppUtils.log("Menu: Menu item clicked!")
                onClick?.run()
                dismiss(context as Activity)
            })

            // The divider above a row shares that row's handler, so a tap on the thin line counts
            // for the row below it.
            if (delim != null) {
                delim.setClickable(true)
                delim.setOnClickListener(View.OnClickListener {
                    AppUtils.log("Menu: Spacer clicked!")
                    onClick?.run()
                    dismiss(context as Activity)
                })
            }
        } else {
            AppUtils.log("Menu: Item without clickable!")
        }

        // Returned so callers can later pass the row to disableItem.
        return lin
    }

    /**
     * Passes 100 as the second dimension to the icon size computation.
     */
    fun addSizedItem(iconSrcId: Int, iconSize: Int, item: View, onClick: Runnable?): LinearLayout {
        return addIconItem(iconSrcId, iconSize, 100, item, onClick)
    }

    /**
     * Icon id 0 means no icon is added.
     */
    fun addItem(item: View, onClick: Runnable): LinearLayout {
        return addSizedItem(0, 0, item, onClick)

    }

    /**
     * Drops the anchor-based offsets and centres the menu in the overlay instead.
     */
    fun resetPosition() {
        menu.setTranslationX(0f)
        menu.setTranslationY(0f)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        menu.setLayoutParams(params)
    }

    /**
     * The dismissed flag turns repeat calls into no-ops, so the background, a row and the dismiss
     * list can all trigger it without starting the fade twice.
     */
    fun dismiss(activity: Activity) {
        if (dismissed)
            return
        dismissed = true

        // Rows fade out over 200 ms, and the overlay is detached when this shorter animation ends,
        // before its own 300 ms fade finishes.
        var animation = AlphaAnimation(1.0f, 0.0f)
        animation.setFillAfter(true)
        animation.setFillEnabled(true)
        animation.setDuration(200)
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
                    onDismissed(true)


                }

            }

            override fun onAnimationStart(animation: Animation) {

            }

        })

        itemContainer.startAnimation(animation)

        animation = AlphaAnimation(1.0f, 0.0f)
        animation.setFillAfter(true)
        animation.setFillEnabled(true)
        animation.setDuration(300)
        overlay.startAnimation(animation)

        // Runs when the fade starts, not when it ends, so this menu leaves the owner's dismiss
        // list immediately.
        onDismiss?.run()

    }

    fun onDismissed(req: Boolean) {

    }

    /**
     * Dims the row to half opacity and clears its clickable flag.
     */
    fun disableItem(lin: LinearLayout) {
        lin.setClickable(false)
        lin.setAlpha(0.5f)
    }

    /**
     * Replaces the dropdown drawable with a plain colour; returning this allows chaining after
     * construction.
     */
    fun setMenuBackground(opacity: Int, r: Int, g: Int, b: Int): PopupMenu {
        menu.setBackgroundColor(Color.argb(opacity, r, g, b))
        return this
    }

    companion object PopupMenuHelper {
        /**
         * Converts dp to pixels, rounding to nearest. For example, 8 dp at density 2.75 gives 22 +
         * 0.5 = 22.5, which truncates to 22.
         */
        fun toPx(context: Context, dp: Float): Int {
            val scale = context.getResources().getDisplayMetrics().density
            return (dp * scale + 0.5f).toInt()

        }
    }

}
