/*
 * Wraps widget.StartRecordingWithFilePermissions as a no-argument function so it can be passed and
 * run as a callback.
 */
package org.obvibex.keyboard

internal class StartRecordingPermissionAction(private val widget: KeyboardWidget) : () -> Unit {
    override fun invoke() {
        runStartRecording()
    }

    fun runStartRecording() {
        widget.StartRecordingWithFilePermissions()
    }
}
