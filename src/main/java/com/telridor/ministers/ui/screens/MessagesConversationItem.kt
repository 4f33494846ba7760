/*
 * Renders one conversation row for a lazy list: the conversation at index becomes a
 * ConversationCard, and its click is a MessagesConversationClick.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.telridor.ministers.data.model.MessageConversation

class MessagesConversationItem(
    private val items: List<MessageConversation>,
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Index must lie within items, or an out-of-range index throws.
        val conversation = items[index]
        ConversationCard(
            conversation = conversation,
            onClick =
                remember(navController, conversation) {
                    MessagesConversationClick(
                        navController = navController,
                        conversation = conversation,
                    )
                },
        )
    }
}
