/*
 * Shows one chatroom message as a card. ChatroomMessageItem looks up the message by index, checks
 * whether the user sent it, and tints the card if so. The private column extension then stacks the
 * sender, the text, the image and the timestamp, and leaves out any of the last three that is
 * missing.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.telridor.ministers.data.model.ChatroomMessage
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import com.telridor.ministers.MainViewModel

@Composable
private fun ColumnScope.ChatroomMessageContent(item: ChatroomMessage) {
    Column(
        Modifier.padding(11.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            item.senderId,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium,
        )
        // Null, empty and whitespace-only content all produce no text row, so an image-only
        // message shows no blank line.
        item.content?.takeIf { it.isNotBlank() }?.let { text ->
            Text(
                text,
                modifier = Modifier.padding(top = 3.dp),
            )
        }
        // A blank URL is skipped rather than handed to the image loader. The image fills the width
        // but is capped at 240dp tall.
        item.imageUrl?.takeIf { it.isNotBlank() }?.let { imageUrl ->
            AsyncImage(
                model = imageUrl,
                contentDescription = "Shared image",
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 240.dp)
                    .padding(top = 6.dp),
            )
        }
        item.sentAt?.let { timestamp ->
            Text(
                timestamp.replace("T", " ").take(19),
                modifier = Modifier.padding(top = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

/** One chat message card; the user's own messages, sent under their display name, are tinted. */
@Composable
fun ChatroomMessageItem(messages: List<ChatroomMessage>, viewModel: MainViewModel, index: Int) {
    // An index outside the list throws here, so callers must pass a valid position.
    val item = messages[index]
    // The sender is matched against the profile name, or against the session email when the name
    // is null or blank. If both are null, the comparison is false.
    val isMine = item.senderId == (viewModel.myProfile?.name?.takeIf { it.isNotBlank() } ?: viewModel.session?.email)
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = if (isMine) CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer) else CardDefaults.cardColors(),
    ) { ChatroomMessageContent(item) }
}
