/*
 * Draws one online user in a lazy list. OnlineUserItem builds a ChatroomsOnlineUserItem over the
 * users and calls it with its scope and index, which wraps OnlineUserCardContent in a full-width
 * Card.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.telridor.ministers.data.model.OnlineUser

// Renders an online user inside a full-width card.
private class ChatroomsOnlineUserItem(
    private val items: List<OnlineUser>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside 0 until users.size throws, as List.get does.
        val item = items[index]
        Card(modifier = Modifier.fillMaxWidth()) { OnlineUserCardContent(onlineUser = item) }
    }
}

@Composable
fun LazyItemScope.OnlineUserItem(users: List<OnlineUser>, index: Int) {
    ChatroomsOnlineUserItem(users)(this, index)
}
