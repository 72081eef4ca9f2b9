/*
 * Wraps widget.EditModeWithPermission as a no-argument function so it can be passed and run as a
 * callback.
 */
package org.obvibex.keyboard

internal class EditModePermissionAction(private val widget: KeyboardWidget) : () -> Unit {
    override fun invoke() {
        runEditMode()
    }

    fun runEditMode() {
        widget.EditModeWithPermission()
    }
}
