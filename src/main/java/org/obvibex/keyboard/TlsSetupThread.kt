/*
 * Installs an updated security provider if needed and creates a TLSv1.2 context, logging any
 * failure. Afterwards isOrientationLocked is set to false whether or not these steps succeeded.
 */
package org.obvibex.keyboard

import android.content.Context
import app.popup.AppUtils
import com.google.android.gms.security.ProviderInstaller
import javax.net.ssl.SSLContext

class TlsSetupThread internal constructor(private val context: Context) : Thread() {

    override fun run() {
        try {
            AppUtils.log("Installing TSL")
            ProviderInstaller.installIfNeeded(context)
            val sslContext = SSLContext.getInstance("TLSv1.2")
            sslContext.init(null, null, null)
            sslContext.createSSLEngine()
        } catch (e: Exception) {
            e.printStackTrace()
            AppUtils.log("Error TSL : " + Unit)
        }

        Keyboard.instance.isOrientationLocked = false
    }
}
