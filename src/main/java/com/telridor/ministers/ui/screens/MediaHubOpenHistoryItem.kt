package com.telridor.ministers.ui.screens

import androidx.navigation.NavHostController

import com.telridor.ministers.MainViewModel
import com.telridor.ministers.media.ListeningHistoryItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class MediaHubOpenHistoryItem(
    private val scope: CoroutineScope,
    private val viewModel: MainViewModel,
    private val historyItem: ListeningHistoryItem,
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Navigation waits until the fresh URL resolves; if scope is cancelled first, nothing
        // opens.
        scope.launch {
            val fresh = viewModel.freshPlaybackUrl(historyItem.title, historyItem.url)
            navController.navigate(
                playerRoute(
                    historyItem.title,
                    fresh,
                    if (historyItem.isVideo) "video" else "audio",
                ),
            )
        }
    }
}
