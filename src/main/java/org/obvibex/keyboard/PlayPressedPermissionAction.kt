/*
 * Wraps widget.PlayPressedWithPermission as a no-argument function so it can be passed and run as
 * a callback.
 */
package org.obvibex.keyboard

internal class PlayPressedPermissionAction(private val widget: KeyboardWidget) : () -> Unit {
    override fun invoke() {
        runPlayPressed()
    }

    fun runPlayPressed() {
        widget.PlayPressedWithPermission()
    }
}
