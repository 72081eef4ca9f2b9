package org.obvibex.keyboard

import java.io.File

/**
 * Maps a file to its byte length; length() returns 0 for a missing file.
 */
internal object FileLengthMapper : (File) -> Long {
    override fun invoke(it: File): Long = it.length()
}
