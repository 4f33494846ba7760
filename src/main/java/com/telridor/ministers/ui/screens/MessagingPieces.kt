/*
 * Small pieces shared by the directory and messaging screens. Click handlers are written as
 * function classes that capture the NavHostController and an item and navigate by route. Cards and
 * a bubble draw a minister, a conversation summary and a single message, and take their onClick
 * from outside.
 */
package com.telridor.ministers.ui.screens

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Badge
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.telridor.ministers.data.model.MessageConversation
import com.telridor.ministers.data.model.MessageItem
import com.telridor.ministers.data.model.MinisterProfile

/**
 * The id goes through Uri.encode, so characters such as "/" or spaces cannot split the route;
 * "a/b" becomes "a%2Fb".
 */
class MinistersCardClick(private val navController: NavHostController, private val minister: MinisterProfile) : () -> Unit {
    override fun invoke() {
        navController.navigate("minister/${Uri.encode(minister.id)}")
    }
}

/**
 * The conversation id goes into the route as it is, without encoding.
 */
class MessagesConversationClick(private val navController: NavHostController, private val conversation: MessageConversation) : () -> Unit {
    override fun invoke() {
        navController.navigate("conversation/${conversation.id}")
    }
}

@Composable
fun MinisterCard(minister: MinisterProfile, onClick: () -> Unit) {
    FeatureListCard(
        title = minister.name,
        subtitle = minister.position,
        icon = Icons.Default.Person,
        onClick = onClick,
    )
}

@Composable
fun ConversationCard(conversation: MessageConversation, onClick: () -> Unit) {
    Card(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A blank title falls back to "Conversation"; the last message is cut to one line
                // and skipped when blank.
                Text(conversation.title.ifBlank { "Conversation" }, style = MaterialTheme.typography.titleMedium)
                if (conversation.lastMessage.isNotBlank()) {
                    Text(conversation.lastMessage, style = MaterialTheme.typography.bodySmall, maxLines = 1)
                }
            }
            // The badge shows only for a positive unread count.
            if (conversation.unreadCount > 0) Badge { Text("${conversation.unreadCount}") }
        }
    }
}

/** My messages sit on the right in the primary colour, theirs on the left. */
@Composable
fun MessageBubble(message: MessageItem, isMine: Boolean) {
    // Bubbles are capped at 300dp wide and aligned to the end or start of the full-width box.
    Box(Modifier.fillMaxWidth(), contentAlignment = if (isMine) Alignment.CenterEnd else Alignment.CenterStart) {
        Card(
            modifier = Modifier.widthIn(max = 300.dp),
            colors = if (isMine) {
                CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary, contentColor = MaterialTheme.colorScheme.onPrimary)
            } else {
                CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)
            },
        ) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The sender's name is drawn only on others' messages, and only when it is not
                // blank.
                if (!isMine && message.senderName.isNotBlank()) {
                    Text(message.senderName, style = MaterialTheme.typography.labelMedium)
                }
                Text(message.text)
            }
        }
    }
}
