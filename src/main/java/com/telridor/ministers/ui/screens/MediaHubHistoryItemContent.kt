/*
 * Draws one listening-history entry inside a column. A header row holds a headphones icon, the
 * title and a close button, followed by a linear progress bar and a position-versus-duration
 * label. The close button calls remove on the passed PlaybackHistoryStore with the item's url.
 * Every displayed value comes straight from the ListeningHistoryItem.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.telridor.ministers.media.ListeningHistoryItem
import com.telridor.ministers.media.PlaybackHistoryStore

@Composable
internal fun ColumnScope.HistoryItemContent(item: ListeningHistoryItem, playbackHistoryStore: PlaybackHistoryStore) {
    // 16dp padding on every side, with 8dp gaps between the header row, the progress bar and the
    // label.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null content description marks this icon as decorative, so accessibility services
            // skip it.
            Icon(
                Icons.Default.Headphones,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the title all the width left after the icon, spacer and button,
            // which keeps the close button at the row's end.
            Text(
                item.title,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.weight(1f),
            )
            IconButton(onClick = { playbackHistoryStore.remove(item.url) }) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Quitar del progreso",
                )
            }
        }
        // The lambda form reads item.progress when the bar is drawn.
        LinearProgressIndicator(
            progress = { item.progress },
            modifier = Modifier.fillMaxWidth(),
        )
        Text(
            playbackProgressLabel(item.positionMs, item.durationMs),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
