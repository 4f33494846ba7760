/*
 * Building blocks of the home screen: the spec behind each home card, and a card that shows one
 * announcement using only the item passed in and no state of its own.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telridor.ministers.data.model.AnnouncementItem

/** A home card; its title picks the screen it opens (HomeCardClickAction). */
internal data class HomeCardSpec(val title: String, val subtitle: String, val icon: ImageVector)

@Composable
fun AnnouncementCard(item: AnnouncementItem) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Unseen announcements get a bold title and seen ones normal weight.
            Text(
                item.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = if (item.seen) FontWeight.Normal else FontWeight.Bold,
            )
            // A blank image URL draws no image; otherwise the image fills the width and is capped
            // at 200dp tall.
            if (item.imageUrl.isNotBlank()) {
                AsyncImage(model = item.imageUrl, contentDescription = null, modifier = Modifier.fillMaxWidth().heightIn(max = 200.dp))
            }
            Text(item.content, style = MaterialTheme.typography.bodyMedium)
            // take(10) keeps the first ten characters, so a timestamp starting yyyy-MM-dd shows
            // only that date part; a null createdAt shows no date line.
            item.createdAt?.let { Text(it.take(10), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
    }
}
