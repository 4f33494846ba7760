/*
 * Renders one listening-history row for a lazy list by showing the item at index in a full-width,
 * clickable card with 22dp rounded corners. The click action is a HistoryItemClick built from the
 * coroutine scope, view model, item and navigation controller. The card body comes from
 * HistoryItemContent, which receives the item and the playback history store.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telridor.ministers.MainViewModel
import com.telridor.ministers.media.ListeningHistoryItem
import com.telridor.ministers.media.PlaybackHistoryStore
import kotlinx.coroutines.CoroutineScope

class MediaHubHistoryItem(
    private val items: List<ListeningHistoryItem>,
    private val coroutineScope: CoroutineScope,
    private val viewModel: MainViewModel,
    private val navController: NavHostController,
    private val playbackHistoryStore: PlaybackHistoryStore,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items, or an out-of-range index throws.
        val item = items[index]
        val onClick =
            remember(coroutineScope, viewModel, item, navController) {
                HistoryItemClick(
                    coroutineScope = coroutineScope,
                    viewModel = viewModel,
                    item = item,
                    navController = navController,
                )
            }
        Card(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable(
                        onClick = onClick,
                    ),
            shape = RoundedCornerShape(22.dp),
        ) {
            HistoryItemContent(
                item = item,
                playbackHistoryStore = playbackHistoryStore,
            )
        }
    }
}
