package com.telridor.ministers.ui.screens

import androidx.compose.runtime.MutableState
import com.telridor.ministers.MainViewModel

// Sends the current draft and clears it once the message was accepted.
internal suspend fun sendConversationDraft(
    viewModel: MainViewModel,
    conversationId: Int,
    draft: MutableState<String>,
) {
    val messageBody = draft.value
    // On a false result the draft stays, so the text is not lost.
    if (viewModel.sendMessage(conversationId, messageBody)) {
        draft.value = ""
    }
}
