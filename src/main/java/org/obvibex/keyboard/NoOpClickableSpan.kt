/*
 * Clickable span whose click does nothing, so tapping it has no effect.
 */
package org.obvibex.keyboard

import android.text.style.ClickableSpan
import android.view.View

internal class NoOpClickableSpan : ClickableSpan() {
    override fun onClick(view: View) {
        // No operation
    }
}
