/*
 * Maps a File to its size in bytes; missing files give 0.
 */
package org.obvibex.keyboard

import java.io.File

internal object FileSizeMapper : (File) -> Long {
    override fun invoke(it: File): Long = it.length()
}
