/*
 * Replays a listening-history entry. It asks the view model for a playback URL, passing the stored
 * URL as the fallback, then navigates to the player route.
 */
package com.telridor.ministers.ui.screens

import androidx.navigation.NavHostController

import com.telridor.ministers.MainViewModel
import com.telridor.ministers.media.ListeningHistoryItem

internal suspend fun playHistoryItem(
    viewModel: MainViewModel,
    historyItem: ListeningHistoryItem,
    navController: NavHostController
) {
    val freshUrl = viewModel.freshPlaybackUrl(
        title = historyItem.title,
        fallbackUrl = historyItem.url
    )
    navController.navigate(
        route = playerRoute(
            title = historyItem.title,
            url = freshUrl,
            mediaType = if (historyItem.isVideo) "video" else "audio"
        )
    )
}
