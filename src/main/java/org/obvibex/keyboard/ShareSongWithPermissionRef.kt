package org.obvibex.keyboard

/**
 * Adapts Chat.shareSongWithPermission to a Kotlin function type so it can be passed as a plain
 * callback.
 */
internal class ShareSongWithPermissionRef(private val chat: Chat): () -> Unit {
    override fun invoke() {
        shareSongWithPermission()
    }

    fun shareSongWithPermission() {
        chat.shareSongWithPermission()
    }
}
