/*
 * Renders the message at a given list index as a bubble, marking whether the current profile sent
 * it.
 */
package com.telridor.ministers.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telridor.ministers.MainViewModel
import com.telridor.ministers.data.model.MessageItem

internal class ConversationItemContent(
    private val items: List<MessageItem>,
    private val viewModel: MainViewModel,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        i: Int,
    ) {
        val message = items[i]
        MessageBubble(
            message,
            viewModel.myProfile?.id == message.senderDirectoryUserId,
        )
    }
}
