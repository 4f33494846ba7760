/*
 * Draws one chatroom row in a lazy list. AppChatroomItem wraps the chatrooms and nav controller in
 * a ChatroomsItemContent and calls it with its own scope and index. That call picks the chatroom
 * at that index and passes its title to FeatureListCard.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forum
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

// Renders a chatroom row that opens the chatroom when clicked.
private class ChatroomsItemContent(
    private val items: List<AppChatroom>,
    private val navController: NavHostController
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The click action is remembered with navController and item as keys, so it is rebuilt
        // only when either one changes.
        FeatureListCard(
            title = item.title,
            subtitle = "Open the live community conversation",
            icon = Icons.Default.Forum,
            onClick = remember(navController, item) {
                OpenChatroomAction(navController, item)
            }
        )
    }
}

@Composable
fun LazyItemScope.AppChatroomItem(chatrooms: List<AppChatroom>, navController: NavHostController, index: Int) {
    ChatroomsItemContent(chatrooms, navController)(this, index)
}
