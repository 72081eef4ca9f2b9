package app.ads

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import app.popup.AppUtils
import org.obvibex.keyboard.Keyboard
import stubs.ads.AdNetwork

/**
 * Ads of the free build (an interstitial on each room visit, none in Pro) and the Pro upsell.
 */
object AdManager {
    // Room visits per interstitial: 1 in the free build, 0 (no ads) in Pro. Sent as the licence.
    val adFrequency: Int
        get() = if (Keyboard.isHighQuality()) 0 else 1

    /**
     * In Pro the frequency is 0, so no interstitial is ever requested there.
     */
    fun showInterstitial(activity: Activity) {
        if (adFrequency > 0) AdNetwork.showInterstitial(activity)
    }

    /** "About Pro": logs it and opens the Pro version's store page. */
    fun logGoPro(activity: Activity) {
        Keyboard.sendAsync("GoPro", "About Pro")
        // The GoPro event is sent before the store is opened. Without a store app, ACTION_VIEW
        // throws and the tap is only logged.
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.obvibex.keyboard")))
        } catch (e: ActivityNotFoundException) {
            AppUtils.log("GoPro: no store app")
        }
    }
}
