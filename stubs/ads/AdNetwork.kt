/*
 * Stand-in for the ad network behind app.ads.AdManager: an interstitial is a plain placeholder
 * panel over the whole activity (tag "ad"), closed by a tap.
 */
package stubs.ads

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TextView

object AdNetwork {
    fun showInterstitial(activity: Activity) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        if (content.findViewWithTag<TextView>("ad") != null) return
        val ad = TextView(activity)
        ad.tag = "ad"
        ad.text = "Advertisement\n\n(tap to close)"
        ad.gravity = Gravity.CENTER
        ad.setTextColor(Color.WHITE)
        ad.setBackgroundColor(Color.rgb(50, 50, 60))
        ad.setOnClickListener { content.removeView(ad) }
        content.addView(ad, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
}
