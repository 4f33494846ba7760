/*
 * Replays one listening-history entry as a click handler. Invoking it launches a coroutine in the
 * given scope and asks the view model for a fresh URL from the entry's title and stored URL. It
 * then opens the player with that URL, as "video" when isVideo is set and "audio" otherwise.
 */
package com.telridor.ministers.ui.screens

import androidx.navigation.NavHostController

import com.telridor.ministers.MainViewModel
import com.telridor.ministers.media.ListeningHistoryItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class HistoryItemClick(
    private val coroutineScope: CoroutineScope,
    private val viewModel: MainViewModel,
    private val item: ListeningHistoryItem,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Navigation waits until the fresh URL resolves; if scope is cancelled first, nothing
        // opens.
        coroutineScope.launch {
            val fresh = viewModel.freshPlaybackUrl(item.title, item.url)
            navController.navigate(
                playerRoute(
                    item.title,
                    fresh,
                    if (item.isVideo) "video" else "audio",
                ),
            )
        }
    }
}
