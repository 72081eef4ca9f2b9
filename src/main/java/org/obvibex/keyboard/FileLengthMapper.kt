/*
 * Maps a File to its length in bytes; a missing file gives 0.
 */
package org.obvibex.keyboard

import java.io.File

internal object FileLengthMapper : (File) -> Long {
    override fun invoke(f: File) = f.length()
}
