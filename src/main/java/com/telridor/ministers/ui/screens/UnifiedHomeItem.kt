/*
 * Draws one listening-history entry as a clickable card in a lazy list, called with the row's
 * scope and index. The index picks the entry from items. A tap passes that entry, the coroutine
 * scope, the view model and the nav controller to UnifiedHomePlayAction. The card stacks three
 * parts: a row with an icon and the title, a progress bar, and a position label.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController

import com.telridor.ministers.MainViewModel
import com.telridor.ministers.media.ListeningHistoryItem

import kotlinx.coroutines.CoroutineScope

class UnifiedHomeItem(
    private val items: List<ListeningHistoryItem>,
    private val scope: CoroutineScope,
    private val viewModel: MainViewModel,
    private val navController: NavHostController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int
    ) {
        // Throws IndexOutOfBoundsException when index is outside items, so the list must declare
        // exactly items.size rows.
        val item = items[index]
        Card(
            modifier = Modifier.fillMaxWidth().clickable(onClick = UnifiedHomePlayAction(scope, viewModel, item, navController)),
            shape = RoundedCornerShape(22.dp)
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                    // Video entries get the movie icon and all others get headphones. The icon has
                    // no content description, so the title carries its meaning.
                    Icon(
                        imageVector = if (item.isVideo) Icons.Default.Movie else Icons.Default.Headphones,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary
                    )
                    // weight(1f) lets the title take the row width left after the icon and its 10
                    // dp start padding.
                    Text(
                        text = item.title,
                        modifier = Modifier.padding(start = 10.dp).weight(1f),
                        fontWeight = FontWeight.SemiBold
                    )
                }
                // Passed as a lambda, so the progress value is read when the bar draws.
                LinearProgressIndicator(
                    progress = { item.progress },
                    modifier = Modifier.fillMaxWidth()
                )
                // The label is built from the entry's position and duration, both in milliseconds.
                Text(
                    text = playbackProgressLabel(item.positionMs, item.durationMs),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
