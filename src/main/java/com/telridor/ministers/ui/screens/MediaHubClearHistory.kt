/*
 * Exposes PlaybackHistoryStore.clear as a plain no-argument callback.
 */
package com.telridor.ministers.ui.screens

import com.telridor.ministers.media.PlaybackHistoryStore

internal class MediaHubClearHistory(private val store: PlaybackHistoryStore) : () -> Unit {
    override fun invoke() {
        store.clear()
    }
}
